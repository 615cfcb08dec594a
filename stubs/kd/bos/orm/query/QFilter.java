// Stand-in of the platform (kd.bos): a plain in-memory replacement for running the plug-ins here.
// A condition on a property, with conditions and-ed or or-ed onto it, tested on records in memory.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the record meets this condition and the ones joined to it, from left to right. */
    public boolean test(DynamicObject obj) {
        boolean result = testOwn(obj.get(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(obj);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testOwn(Object field) {
        switch (cp) {
            case "is null":
                return field == null || "".equals(field);
            case "is not null":
                return field != null && !"".equals(field);
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
                for (Object v : values) {
                    if (compare(field, v) == 0) {
                        return true;
                    }
                }
                return false;
            case "=":
                return compare(field, value) == 0;
            case "!=":
            case "<>":
                return compare(field, value) != 0;
            // Any other operator, such as "like" or "not in", which the platform's QFilter
            // supports, ends here and is tested as >= in this stub.
            default:
                if (field == null || value == null) {
                    return false;
                }
                int c = compare(field, value);
                return "<".equals(cp) ? c < 0 : "<=".equals(cp) ? c <= 0 : ">".equals(cp) ? c > 0 : c >= 0;
        }
    }

    /** Compares loosely, as a database would: numbers by value, records by id, booleans as 1/0. */
    private static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : 1;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v instanceof Character ? v.toString() : v;
    }

    private static BigDecimal number(Object v) {
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + property + " " + cp + (value == null ? "" : " " + value));
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return sb.append(')').toString();
    }
}
