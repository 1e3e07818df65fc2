/*
 * General helpers of the fixed-asset business code: map sizing, reading a value with basedata as
 * its id, and the period of a book that holds a date.
 */
package kd.fi.fa.business.utils;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.common.util.Fa;

public class FaUtils {

    private FaUtils() {
    }

    /** The initial capacity of a hash map that holds n entries without resizing. */
    public static int getInitialCapacity43(int n) {
        return (int) (n / 0.75f) + 1;
    }

    /** The value under key; a basedata object is given as its pk. */
    public static Object getValueFromDy(DynamicObject dy, String key) {
        Object value = dy.get(key);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /**
     * The period of the book's period type whose days hold the date, or null; the periods of each
     * type are cached in periodTypeId2Periods.
     */
    public static DynamicObject getPeriod4PeriodTypeAndDate(DynamicObject book, Map<Long, Set<DynamicObject>> periodTypeId2Periods, Date date) {
        Set<DynamicObject> periods = periodTypeId2Periods.computeIfAbsent(book.getLong(Fa.id("periodtype")),
                k -> new LinkedHashSet<>(PeriodUtil.periodsOfType(k)));
        return PeriodUtil.findByDate(periods, date);
    }
}
