/*
 * Stand-in for the host platform: the compare operators of a filter.
 */
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
    public static final String in = "in";

    private QCP() {
    }
}
