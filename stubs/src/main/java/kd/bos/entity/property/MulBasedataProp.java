// Stand-in for the host platform (kd.bos): several references, rows whose fbasedataid holds each one.
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends EntryProp {
    public MulBasedataProp(String name, String baseEntityId, String displayName) {
        super(name, new DynamicObjectType(name), displayName);
        getItemType().addProperty(new BasedataProp("fbasedataid", baseEntityId, displayName));
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof DynamicObjectCollection) {
            return value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(getItemType(), null);
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value == null ? Arrays.asList() : Arrays.asList(value.toString().split(","));
        for (Object item : items) {
            DynamicObject row = rows.addNew();
            row.set("fbasedataid", getItemType().getProperty("fbasedataid").convert(item));
        }
        return rows;
    }
}
