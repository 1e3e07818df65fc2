/*
 * Stand-in for the host platform: a filter of AND-ed conditions (property, operator, value) with
 * the operators =, !=, <, <=, >, >= and in. Values compare after normalising: a data object by
 * its pk, booleans as 1/0 (also "1"/"0"/"true"/"false"), numbers and digit text as numbers, dates
 * by time, else as text. An unset value equals 0, false and empty text. Dotted properties navigate.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[] {property.trim(), cp.trim().toLowerCase(), value});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * The properties that the conditions read.
     */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        conditions.forEach(c -> properties.add((String) c[0]));
        return properties;
    }

    /**
     * True when, for each condition, one of the values that the resolver gives for its property
     * passes it.
     */
    public boolean test(Function<String, List<Object>> resolver) {
        for (Object[] c : conditions) {
            if (resolver.apply((String) c[0]).stream().noneMatch(v -> passes(v, (String) c[1], c[2]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The values under a dotted path of an object; a path through an entry gives one value per row.
     */
    public static List<Object> values(Object obj, String path) {
        if (obj instanceof DynamicObjectCollection) {
            List<Object> all = new ArrayList<>();
            ((DynamicObjectCollection) obj).forEach(row -> all.addAll(values(row, path)));
            return all;
        }
        if (obj == null) {
            return Collections.singletonList(null);
        }
        DynamicObject row = (DynamicObject) obj;
        int dot = path.indexOf('.');
        Object whole = row.get(path);
        if (dot < 0 || whole != null) {
            return Collections.singletonList(whole != null || dot >= 0 ? whole : row.get(path + "_id"));
        }
        String head = path.substring(0, dot);
        Object value = row.get(head);
        return values(value instanceof DynamicObjectCollection ? value : row.getDynamicObject(head), path.substring(dot + 1));
    }

    private static boolean passes(Object v, String cp, Object value) {
        switch (cp) {
            case "in":
                Collection<?> options = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return options.stream().anyMatch(o -> compare(v, o) == 0);
            case "=":
                return compare(v, value) == 0;
            case "!=":
                return compare(v, value) != 0;
            case "<":
                return compare(v, value) < 0;
            case "<=":
                return compare(v, value) <= 0;
            case ">":
                return compare(v, value) > 0;
            case ">=":
                return compare(v, value) >= 0;
            default:
                throw new IllegalArgumentException("unknown operator " + cp);
        }
    }

    private static int compare(Object a, Object b) {
        Object x = normalise(a);
        Object y = normalise(b);
        if (x == null) {
            x = y instanceof BigDecimal ? BigDecimal.ZERO : "";
        }
        if (y == null) {
            y = x instanceof BigDecimal ? BigDecimal.ZERO : "";
        }
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((BigDecimal) x).compareTo((BigDecimal) y);
        }
        return x.toString().compareTo(y.toString());
    }

    private static Object normalise(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        } else if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        } else if (v instanceof Number) {
            return new BigDecimal(v.toString());
        } else if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        } else if (v == null) {
            return null;
        }
        String text = v.toString().trim();
        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            return "true".equalsIgnoreCase(text) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return text.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(text) : text;
    }
}
