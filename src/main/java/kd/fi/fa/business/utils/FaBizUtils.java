/*
 * Business look-ups of the fixed-asset plug-ins: an org's asset books (all, normal, main), the
 * neighbour of a period, the book closed latest, and whether a field value changed.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchConstants;
import kd.fi.fa.common.util.Fa;

public class FaBizUtils {

    private FaBizUtils() {
    }

    /** Every asset book of the orgs, by org id. */
    public static Map<Long, List<DynamicObject>> loadAllAssetBooksByOrgIds(Collection<Long> orgIds) {
        return loadBooksByOrg(new QFilter[]{new QFilter("org", "in", orgIds)});
    }

    /** The normal books of the orgs (no tax depreciation use, not disabled), by org id. */
    public static Map<Long, List<DynamicObject>> loadAllNormalBooksByOrgIds(Collection<Long> orgIds) {
        return loadBooksByOrg(new QFilter[]{new QFilter("org", "in", orgIds),
                new QFilter(FinSwitchConstants.depreUseTaxdepre, "=", false), new QFilter("status", "!=", "D")});
    }

    /** The normal main book of each org that has one, by org id. */
    public static Map<Long, DynamicObject> loadMainBookByOrgIds(Collection<Long> orgIds) {
        Map<Long, DynamicObject> result = new HashMap<>(FaUtils.getInitialCapacity43(orgIds.size()));
        loadAllNormalBooksByOrgIds(orgIds).forEach((orgId, books) -> books.stream()
                .filter(book -> book.getBoolean("ismainbook")).findFirst().ifPresent(book -> result.put(orgId, book)));
        return result;
    }

    private static Map<Long, List<DynamicObject>> loadBooksByOrg(QFilter[] filters) {
        Map<Long, List<DynamicObject>> result = new HashMap<>();
        for (DynamicObject book : BusinessDataServiceHelper.loadFromCache("fa_assetbook", filters).values()) {
            result.computeIfAbsent(book.getLong(Fa.id("org")), k -> new ArrayList<>()).add(book);
        }
        return result;
    }

    /** The period n places after the given one in its period type; null past the end. */
    public static DynamicObject queryNeighborPeriodByDo(DynamicObject period, int n) {
        List<DynamicObject> periods = PeriodUtil.periodsOfType(period.getLong(Fa.id("periodtype")));
        for (int i = 0; i < periods.size(); i++) {
            if (periods.get(i).getLong("id") == period.getLong("id")) {
                int j = i + n;
                return j >= 0 && j < periods.size() ? periods.get(j) : null;
            }
        }
        return null;
    }

    /** The book whose latest closed period (mxcloseperiod) ends latest; null when none has one. */
    public static DynamicObject getMxUnClosePeriod(DynamicObject[] books) {
        DynamicObject result = null;
        Date latest = null;
        for (DynamicObject book : books) {
            DynamicObject closed = book.getDynamicObject("mxcloseperiod");
            if (closed != null && (latest == null || closed.getDate("enddate").after(latest))) {
                result = book;
                latest = closed.getDate("enddate");
            }
        }
        return result;
    }

    /**
     * Whether the after value differs from the before value. An empty after value counts as a change
     * only when changeNo (the change-empty parameter) is on and the before value is not empty.
     * Otherwise values compare as numbers, days, basedata pks or text.
     */
    public static boolean checkChangeStatus(Object before, Object after, boolean changeNo) {
        boolean beforeEmpty = FaChangeBillUtil.checkEmptyField(before);
        if (FaChangeBillUtil.checkEmptyField(after)) {
            return changeNo && !beforeEmpty;
        }
        if (beforeEmpty) {
            return true;
        }
        Object a = normalize(before);
        Object b = normalize(after);
        if (a instanceof Date || b instanceof Date) {
            return !day(a).equals(day(b));
        }
        BigDecimal x = toNumber(a);
        BigDecimal y = toNumber(b);
        if (x != null && y != null) {
            return x.compareTo(y) != 0;
        }
        return !String.valueOf(a).equals(String.valueOf(b));
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean || "true".equals(value) || "false".equals(value)) {
            return Boolean.parseBoolean(value.toString()) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return value;
    }

    private static String day(Object value) {
        return value instanceof Date ? Fa.getDF().format((Date) value) : String.valueOf(value).trim();
    }

    private static BigDecimal toNumber(Object value) {
        try {
            return value instanceof Number || value instanceof String ? new BigDecimal(value.toString().trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
