// Stand-in for the host platform: a query condition on one property, tested against stored rows.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String compare;
    private final Object value;

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare.trim().toLowerCase();
        this.value = value;
    }

    public boolean test(DynamicObject row) {
        boolean negate = compare.startsWith("not") || "!=".equals(compare) || "<>".equals(compare);
        boolean any = false;
        for (Object candidate : row.getValues(property)) {
            any = any || matches(candidate);
        }
        return any != negate;
    }

    private boolean matches(Object candidate) {
        switch (compare) {
            case "in":
            case "not in":
                Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value)
                    : value instanceof Collection ? (Collection<?>) value : Arrays.asList(value);
                for (Object v : values) {
                    if (compareTo(candidate, v) == 0) {
                        return true;
                    }
                }
                return false;
            case "=":
            case "!=":
            case "<>":
                return compareTo(candidate, value) == 0;
            case ">":
                return compareTo(candidate, value) > 0;
            case "<":
                return compareTo(candidate, value) < 0;
            case ">=":
                return compareTo(candidate, value) >= 0;
            case "<=":
                return compareTo(candidate, value) <= 0;
            default:
                throw new IllegalArgumentException("unknown compare type " + compare);
        }
    }

    private static int compareTo(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(time(a), time(b));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        // Values that are neither both numbers nor dates are compared as Java strings. That
        // comparison is by UTF-16 code units and case-sensitive, while a database compares text by
        // its collation.
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static long time(Object o) {
        DynamicObject holder = new DynamicObject("value");
        holder.set("v", o);
        return holder.getDate("v").getTime();
    }

    private static BigDecimal number(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return property + " " + compare + " " + value;
    }
}
