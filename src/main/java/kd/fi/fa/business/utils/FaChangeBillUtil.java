/*
 * Change-bill helpers: empty values, typed parsing of field-row values, the required card fields,
 * the change items per book entry, the current financial cards of real cards, a financial card's
 * value after the bill, the change type detail, and the main and other book entries built from the
 * field rows.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.change.ChangeTypeItem;
import kd.fi.fa.business.enums.BusyTypeDetailEnum;
import kd.fi.fa.common.util.Fa;

public class FaChangeBillUtil {

    /** The endperiod of a current financial card. */
    static final long CURRENT_END_PERIOD = 99999999999L;
    private static final String REAL = "fa_card_real";
    private static final String FIN = "fa_card_fin";
    private static final List<String> VALUE_FIELDS = Arrays.asList("originalval", "accumdepre", "decval", "preresidualval");

    private FaChangeBillUtil() {
    }

    /** Null, blank text, or a basedata object or Long id of 0; a zero amount is not empty. */
    public static boolean checkEmptyField(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id") == 0L;
        }
        return value instanceof Long && (Long) value == 0L;
    }

    /**
     * The text of a field row value, typed by the schema of the card field "form.field": a date, a
     * decimal, a basedata id (Long), an integer, a boolean or the text; null when blank or unreadable.
     */
    public static Object parseValue(String field, String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        int dot = field.indexOf('.');
        IDataEntityProperty prop = dot < 0 ? null
                : EntityMetadataCache.getDataEntityType(field.substring(0, dot)).getProperty(field.substring(dot + 1));
        Class<?> type = prop == null ? String.class : prop.getPropertyType();
        String value = text.trim();
        try {
            if (type == Date.class) {
                return Fa.getDF().parse(value);
            } else if (type == BigDecimal.class) {
                return new BigDecimal(value);
            } else if (type == DynamicObject.class || type == Long.class) {
                return Long.valueOf(value);
            } else if (type == Integer.class) {
                return Integer.valueOf(value);
            } else if (type == Boolean.class) {
                return "1".equals(value) || "true".equalsIgnoreCase(value);
            }
            return text;
        } catch (ParseException | NumberFormatException e) {
            return null;
        }
    }

    /** The required fields of the real and the financial card. */
    public static List<String> hasMustField() {
        List<String> fields = mustFields(REAL);
        fields.addAll(mustFields(FIN));
        return fields;
    }

    /** The required fields of the financial card. */
    public static List<String> hasMustFields4FinCard() {
        return mustFields(FIN);
    }

    private static List<String> mustFields(String form) {
        return EntityMetadataCache.getDataEntityType(form).getFields().values().stream()
                .filter(p -> p instanceof DynamicProperty && ((DynamicProperty) p).isMustInput())
                .map(IDataEntityProperty::getName).collect(Collectors.toList());
    }

    /**
     * The change items by book entry: main_changebillentry takes the real and financial card items
     * (m_bef_/m_aft_ columns), other_changebillentry the financial ones (o_); both keys always.
     */
    public static Map<String, List<ChangeTypeItem>> getAllChangeTypeItems(Collection<DynamicObject> changeItems) {
        List<ChangeTypeItem> mainItems = new ArrayList<>();
        List<ChangeTypeItem> otherItems = new ArrayList<>();
        List<DynamicObject> items = new ArrayList<>(changeItems);
        items.sort(Comparator.comparingLong(item -> item.getLong("id")));
        for (DynamicObject item : items) {
            String topic = item.getString("topic");
            String number = item.getString("number");
            String column = billField(item);
            if (REAL.equals(topic) || FIN.equals(topic)) {
                mainItems.add(new ChangeTypeItem(topic, number, "m_bef_" + column, "m_aft_" + column));
            }
            if (FIN.equals(topic)) {
                otherItems.add(new ChangeTypeItem(topic, number, "o_bef_" + column, "o_aft_" + column));
            }
        }
        Map<String, List<ChangeTypeItem>> result = new HashMap<>(4);
        result.put("main_changebillentry", mainItems);
        result.put("other_changebillentry", otherItems);
        return result;
    }

    /** The column suffix of a change item: changeapplykey unless null, empty or one space, else number. */
    static String billField(DynamicObject item) {
        String key = item.getString("changeapplykey");
        return key == null || key.isEmpty() || " ".equals(key) ? item.getString("number") : key;
    }

    /**
     * The current financial cards of the real card masters in the books' depreciation uses, keyed
     * "masterid_depreuseid". Whole cards are loaded, so they hold the fields asked for.
     */
    public static Map<String, DynamicObject> getFinCardByRealAndBook(Set<Long> masterIds, Map<Object, DynamicObject> realCardMap,
            Collection<DynamicObject> books, Set<String> fields) {
        Set<Long> depreUseIds = books.stream().map(book -> book.getLong(Fa.id("depreuse"))).collect(Collectors.toSet());
        QFilter[] filters = {new QFilter("realcardmasterid", "in", masterIds), new QFilter("depreuse", "in", depreUseIds),
                new QFilter("endperiod", "=", CURRENT_END_PERIOD)};
        Map<String, DynamicObject> result = new HashMap<>();
        for (DynamicObject finCard : BusinessDataServiceHelper.loadFromCache(FIN, filters).values()) {
            result.put(finCard.getLong("realcardmasterid") + "_" + finCard.getLong(Fa.id("depreuse")), finCard);
        }
        return result;
    }

    /** A value change when some row changes the financial card's value fields, else a non-value change. */
    public static BusyTypeDetailEnum getChangeTypeDetail(DynamicObjectCollection fieldRows) {
        for (DynamicObject row : fieldRows) {
            String field = row.getString("field");
            if (field != null && field.startsWith(FIN + ".") && VALUE_FIELDS.contains(field.substring(FIN.length() + 1))) {
                return BusyTypeDetailEnum.VALUE_CHANGE;
            }
        }
        return BusyTypeDetailEnum.NON_VALUE_CHANGE;
    }

    /**
     * Rebuilds the main and other book entries from the field rows: one row per real card and
     * depreciation use (main when the use is the main book's), its cards, use, currencies, date,
     * adjust flag and reason from the first field row, the cards' current values of all the bill's
     * items, and then each field row's values in the bef_/aft_ columns of its item. Field rows
     * without a financial card are skipped.
     */
    public static void addField2ChangeEntry(DynamicObject bill, DynamicObject mainBook) {
        DynamicObjectCollection mainRows = bill.getDynamicObjectCollection("main_changebillentry");
        DynamicObjectCollection otherRows = bill.getDynamicObjectCollection("other_changebillentry");
        mainRows.clear();
        otherRows.clear();
        long mainUseId = mainBook == null ? 0L : mainBook.getLong(Fa.id("depreuse"));
        Map<String, String> columns = new HashMap<>();
        for (DynamicObject itemRow : bill.getDynamicObjectCollection("changeitem")) {
            DynamicObject item = itemRow.getDynamicObject("fbasedataid");
            if (item != null) {
                columns.put(Fa.dot(item.getString("topic"), item.getString("number")), billField(item));
            }
        }
        Map<String, DynamicObject> bookRows = new HashMap<>();
        for (DynamicObject fieldRow : bill.getDynamicObjectCollection("fieldentry")) {
            String field = fieldRow.getString("field");
            if (fieldRow.getDynamicObject("fincard1") == null || field == null) {
                continue;
            }
            boolean isMain = fieldRow.getLong(Fa.id("depreuse1")) == mainUseId;
            String prefix = isMain ? "m_" : "o_";
            DynamicObject row = bookRows.get(fieldRow.getLong(Fa.id("realcard1")) + "_" + fieldRow.getLong(Fa.id("depreuse1")));
            if (row == null) {
                DynamicObjectCollection rows = isMain ? mainRows : otherRows;
                row = rows.addNew();
                row.set("seq", rows.size());
                row.set(prefix + "realcard", fieldRow.getDynamicObject("realcard1"));
                row.set(prefix + "fincard", fieldRow.getDynamicObject("fincard1"));
                row.set(prefix + "depreuse", fieldRow.getDynamicObject("depreuse1"));
                row.set(prefix + "currency", fieldRow.getDynamicObject("currency1"));
                row.set(prefix + "basecurrency", fieldRow.getDynamicObject("basecurrency1"));
                row.set(prefix + "bizdate", fieldRow.get("bizdate1"));
                row.set(prefix + "isadjustdepre", fieldRow.get("isadjustdepre1"));
                row.set(prefix + "reason", fieldRow.get("reason"));
                fillCurrentValues(row, prefix, columns, fieldRow);
                bookRows.put(fieldRow.getLong(Fa.id("realcard1")) + "_" + fieldRow.getLong(Fa.id("depreuse1")), row);
            }
            String column = columns.getOrDefault(field, field.substring(field.indexOf('.') + 1));
            if (row.getDataEntityType().getProperties().containsKey(prefix + "aft_" + column)) {
                row.set(prefix + "bef_" + column, parseValue(field, text(fieldRow, "beforevalue")));
                row.set(prefix + "aft_" + column, parseValue(field, text(fieldRow, "aftervalue")));
            }
        }
    }

    /**
     * Puts the card's current value of every change item that has a column in the row's entry into
     * its bef_ and aft_ columns: a real card item from the row's real card, a financial one from its
     * financial card.
     */
    private static void fillCurrentValues(DynamicObject row, String prefix, Map<String, String> columns, DynamicObject fieldRow) {
        for (Map.Entry<String, String> item : columns.entrySet()) {
            String field = item.getKey();
            if (row.getDataEntityType().getProperties().containsKey(prefix + "aft_" + item.getValue())) {
                DynamicObject card = fieldRow.getDynamicObject(field.startsWith(REAL + ".") ? "realcard1" : "fincard1");
                Object current = card == null ? null : card.get(field.substring(field.indexOf('.') + 1));
                row.set(prefix + "bef_" + item.getValue(), current);
                row.set(prefix + "aft_" + item.getValue(), current);
            }
        }
    }

    /**
     * The after value of the financial card's field (key) in these field rows, else the card's
     * current value (a basedata value as its id); null when the card is not found.
     */
    public static Object getFinCardAfterValue(DynamicObjectCollection rows, long finCardId, String key) {
        String field = Fa.dot(FIN, key);
        for (DynamicObject row : rows) {
            if (field.equals(row.getString("field")) && row.getLong(Fa.id("fincard1")) == finCardId) {
                return parseValue(field, row.getString("aftervalue"));
            }
        }
        DynamicObject finCard = QueryServiceHelper.queryOne(FIN, key, new QFilter("id", "=", finCardId).toArray());
        return finCard == null ? null : finCard.get(key);
    }

    /** A field row value as text; a basedata object as its pk. */
    static String text(DynamicObject row, String key) {
        Object value = row.get(key);
        return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : row.getString(key);
    }
}
