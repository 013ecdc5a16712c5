// Stand-in for the host platform (kd.bos): a filter of property, compare type and value, with nests
// joined by and/or; and/or add the nest to this filter and return it. test() evaluates it on a row.
// toSerializedString/fromSerializedString: as JSON.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.BasedataProp;

public class QFilter implements Serializable {
    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public List<QFilterNest> getNests(boolean recursive) {
        return nests;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String toSerializedString() {
        return JSON.toJSONString(toMap());
    }

    /** The filter that toSerializedString wrote. */
    public static QFilter fromSerializedString(String text) {
        JSONObject map = JSON.parseObject(text);
        QFilter filter = new QFilter(map.getString("property"), map.getString("cp"), map.get("value"));
        JSONArray nests = map.getJSONArray("nests");
        for (int i = 0; nests != null && i < nests.size(); i++) {
            filter.nests.add(new QFilterNest(nests.getJSONObject(i).getString("op"), fromSerializedString(nests.getJSONObject(i).getString("filter"))));
        }
        return filter;
    }

    private Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("property", property);
        map.put("cp", cp);
        map.put("value", value);
        List<Object> nestMaps = new ArrayList<>();
        nests.forEach(nest -> {
            Map<String, Object> nestMap = new LinkedHashMap<>();
            nestMap.put("op", nest.getOp());
            nestMap.put("filter", nest.getFilter().toMap());
            nestMaps.add(nestMap);
        });
        map.put("nests", nestMaps);
        return map;
    }

    /** Whether the row passes: this condition, then each nest in turn with its and/or. */
    public boolean test(DynamicObject row) {
        boolean result = matches(row);
        for (QFilterNest nest : nests) {
            result = "and".equals(nest.getOp()) ? result && nest.getFilter().test(row) : result || nest.getFilter().test(row);
        }
        return result;
    }

    public static boolean testAll(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean matches(DynamicObject row) {
        List<Object> actuals = new ArrayList<>();
        if (property.matches("-?\\d+")) {
            actuals.add(property);
        } else {
            collect(row, property, actuals);
        }
        boolean negative = "!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp) || "not like".equals(cp);
        boolean any = false;
        for (Object actual : actuals) {
            any |= compare(normalise(actual), negative ? positive(cp) : cp);
        }
        return negative != any;
    }

    private static String positive(String cp) {
        return "not in".equals(cp) ? "in" : "not like".equals(cp) ? "like" : "=";
    }

    private static void collect(Object current, String path, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) current;
            if (rows.isEmpty()) {
                out.add(null);
            }
            rows.forEach(row -> collect(row, path, out));
            return;
        }
        if (!(current instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject row = (DynamicObject) current;
        if (row.getDataEntityType().getProperty(path) instanceof BasedataProp) {
            out.add(row.getRaw(path));
            return;
        }
        if (row.containsProperty(path) || !path.contains(".")) {
            Object value = row.get(path);
            if (value instanceof DynamicObjectCollection) {
                collect(value, "fbasedataid", out);
            } else {
                out.add(value);
            }
            return;
        }
        int dot = path.indexOf('.');
        String rest = path.substring(dot + 1);
        if ("id".equals(rest) && row.getDataEntityType().getProperty(path.substring(0, dot)) instanceof BasedataProp) {
            out.add(row.getRaw(path.substring(0, dot)));
            return;
        }
        collect(row.get(path.substring(0, dot)), rest, out);
    }

    private boolean compare(String actual, String op) {
        switch (op) {
            case "=":
                return Objects.equals(actual, single());
            case "in":
                return values().contains(actual);
            case "like":
                return actual != null && actual.matches(single().replace("%", ".*").replace("_", "."));
            default:
                if (actual == null || single() == null) {
                    return false;
                }
                int order = order(actual, single());
                return ">".equals(op) ? order > 0 : ">=".equals(op) ? order >= 0 : "<".equals(op) ? order < 0 : order <= 0;
        }
    }

    private String single() {
        List<String> values = values();
        return values.isEmpty() ? null : values.get(0);
    }

    private List<String> values() {
        List<String> result = new ArrayList<>();
        if (value instanceof Collection) {
            ((Collection<?>) value).forEach(item -> result.add(normalise(item)));
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                result.add(normalise(Array.get(value, i)));
            }
        } else {
            result.add(normalise(value));
        }
        return result;
    }

    /** Orders two values as the store sorts them: numbers by value, anything else as text. */
    public static int compareValues(Object left, Object right) {
        String a = normalise(left);
        String b = normalise(right);
        return a == null ? (b == null ? 0 : -1) : b == null ? 1 : order(a, b);
    }

    private static int order(String left, String right) {
        try {
            return Double.compare(Double.parseDouble(left), Double.parseDouble(right));
        } catch (NumberFormatException e) {
            return left.compareTo(right);
        }
    }

    /** Numbers as long, Boolean as "1"/"0", a row by its id, a date by its time. */
    static String normalise(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return normalise(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof Number && ((Number) value).doubleValue() == ((Number) value).longValue()) {
            return String.valueOf(((Number) value).longValue());
        }
        return value.toString();
    }

    @Override
    public String toString() {
        return toSerializedString();
    }

    public static class QFilterNest implements Serializable {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
