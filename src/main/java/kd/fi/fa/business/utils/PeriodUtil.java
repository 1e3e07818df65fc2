/*
 * Period look-ups (bd_period): periods of one period type in time order (ids rise with time), the
 * period after a given one, and the period that holds a day.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

public class PeriodUtil {

    private PeriodUtil() {
    }

    /**
     * The first period after the given one in its period type, adjustment periods skipped unless
     * included; null when there is none.
     */
    public static DynamicObject getNextPeriod(long periodId, boolean includeAdjustPeriod) {
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter("id", "=", periodId).toArray());
        if (period == null) {
            return null;
        }
        for (DynamicObject next : periodsOfType(period.getLong(Fa.id("periodtype")))) {
            if (next.getLong("id") > periodId && (includeAdjustPeriod || !next.getBoolean("isadjustperiod"))) {
                return next;
            }
        }
        return null;
    }

    /**
     * The non-adjustment period of the type whose days hold the date, or null. The whole row is
     * returned whatever the select list.
     */
    public static DynamicObject getPeriodByDate(Date date, String selectFields, long periodTypeId) {
        return findByDate(periodsOfType(periodTypeId), date);
    }

    static List<DynamicObject> periodsOfType(long periodTypeId) {
        List<DynamicObject> periods = new ArrayList<>(BusinessDataServiceHelper.loadFromCache("bd_period",
                new QFilter("periodtype", "=", periodTypeId).toArray()).values());
        periods.sort(Comparator.comparingLong(p -> p.getLong("id")));
        return periods;
    }

    static DynamicObject findByDate(Collection<DynamicObject> periods, Date date) {
        for (DynamicObject period : periods) {
            if (!period.getBoolean("isadjustperiod") && DateUtil.compareShortDate(period.getDate("begindate"), date) <= 0
                    && DateUtil.compareShortDate(date, period.getDate("enddate")) <= 0) {
                return period;
            }
        }
        return null;
    }
}
