/*
 * Seeding shared by the examples (and the tests that reuse them): creates rows of an entity with
 * given values and stores them through the host's save service, as data entered earlier would be.
 */
package kd.fi.fa.example;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Seed {

    private Seed() {
    }

    /**
     * A new, unsaved object of the entity with the given name/value pairs set in order.
     */
    public static DynamicObject obj(String entity, Object... keyValues) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return obj;
    }

    /**
     * Like obj, then saved; the saved object is returned.
     */
    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = obj(entity, keyValues);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * The day given as yyyy-MM-dd.
     */
    public static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /**
     * Period type 1 (M) and its twelve monthly periods of 2026, ids 201 to 212; returns the type.
     */
    public static DynamicObject monthlyPeriods2026() {
        DynamicObject periodType = save("bd_periodtype", "id", 1L, "number", "M");
        for (int m = 1; m <= 12; m++) {
            YearMonth month = YearMonth.of(2026, m);
            save("bd_period", "id", 200L + m, "number", month.toString(), "periodtype", periodType, "isadjustperiod", false,
                    "begindate", date(month.atDay(1).toString()), "enddate", date(month.atEndOfMonth().toString()));
        }
        return periodType;
    }

    /**
     * The stored row of the entity with this id, or null.
     */
    public static DynamicObject ref(String entity, long id) {
        return BusinessDataServiceHelper.loadFromCache(new Object[] {id}, entity).get(id);
    }
}
