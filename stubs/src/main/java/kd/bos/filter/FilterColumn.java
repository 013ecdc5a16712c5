// Stand-in for the host platform (kd.bos): a column of a list's filter panel, on a field of the list's entity.
package kd.bos.filter;

import kd.bos.entity.MainEntityType;

public class FilterColumn {
    private final String fieldName;
    private final MainEntityType entityType;
    private Object defaultValue;

    public FilterColumn(String fieldName, MainEntityType entityType, Object defaultValue) {
        this.fieldName = fieldName;
        this.entityType = entityType;
        this.defaultValue = defaultValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
