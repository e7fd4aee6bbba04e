// Stand-in for the platform's query filter: a chain of "=" conditions, matched in memory.
package kd.bos.orm.query;

import java.util.LinkedHashMap;
import java.util.Map;

public class QFilter {

    private final Map<String, Object> equals = new LinkedHashMap<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        // Unlike the platform's QFilter, any comparison but "=" throws here.
        if (!"=".equals(cp)) {
            throw new UnsupportedOperationException("only \"=\" is supported: " + cp);
        }
        equals.put(property, value);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public Map<String, Object> getEquals() {
        return equals;
    }
}
