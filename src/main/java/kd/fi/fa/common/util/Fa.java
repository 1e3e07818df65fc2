/*
 * Small helpers for building field names, select lists and dates shared by the fixed-asset
 * plug-ins: the "_id" suffix of a basedata field, dotted property paths and comma-separated select
 * lists, and the short date format used in messages.
 */
package kd.fi.fa.common.util;

import java.text.SimpleDateFormat;

public class Fa {

    private Fa() {
    }

    /**
     * The id column of a basedata field: "org" gives "org_id".
     */
    public static String id(String field) {
        return field + "_id";
    }

    /**
     * Joins the parts into a property path: ("org", "number") gives "org.number".
     */
    public static String dot(String... parts) {
        return String.join(".", parts);
    }

    /**
     * Joins the fields into a select list: ("id", "number") gives "id,number".
     */
    public static String comma(String... fields) {
        return String.join(",", fields);
    }

    /**
     * A new yyyy-MM-dd format on each call, since SimpleDateFormat is not thread-safe.
     */
    public static SimpleDateFormat getDF() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }
}
