// Stand-in for the host platform (kd.bos): a plain property (text, long, boolean, date ...);
// convert() turns a value given by a caller into the stored form.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final LocaleString displayName;

    public DynamicProperty(String name, String type, String displayName) {
        this.name = name;
        this.type = type;
        this.displayName = new LocaleString(displayName);
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public Object convert(Object value) {
        if (value == null || "".equals(value) && !"text".equals(type)) {
            return "boolean".equals(type) ? Boolean.FALSE : "text".equals(type) ? value : null;
        }
        switch (type) {
            case "boolean":
                return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equals(value.toString());
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
            case "decimal":
                return new BigDecimal(value.toString());
            case "date":
            case "datetime":
                return toDate(value);
            default:
                return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString();
        }
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }
}
