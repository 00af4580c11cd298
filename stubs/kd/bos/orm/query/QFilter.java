package kd.bos.orm.query;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: a condition on a (possibly dotted) property, "=" or "in".
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject record) {
        Object actual = record.get(property);
        // Any cp but "in" tests equality here, unlike the platform's QFilter, which also supports
        // operators such as ">" and "like".
        if ("in".equals(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            return values.stream().anyMatch(v -> same(actual, v));
        }
        return same(actual, value);
    }

    private static boolean same(Object actual, Object expected) {
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        return actual == null || expected == null ? actual == expected : actual.toString().equals(expected.toString());
    }
}
