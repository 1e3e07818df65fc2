/*
 * Date helpers that work on days, ignoring the time of day.
 */
package kd.fi.fa.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    private DateUtil() {
    }

    /** Compares the days of the two dates: negative, zero or positive. */
    public static int compareShortDate(Date a, Date b) {
        return stripTime(a).compareTo(stripTime(b));
    }

    /** The same day at 00:00:00.000. */
    public static Date stripTime(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
