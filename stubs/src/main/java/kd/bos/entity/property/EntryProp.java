// Stand-in for the host platform (kd.bos): an entry, a collection of rows of its own type.
package kd.bos.entity.property;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    private final DynamicObjectType itemType;

    public EntryProp(String name, DynamicObjectType itemType, String displayName) {
        super(name, "entry", displayName);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof DynamicObjectCollection) {
            return value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, null);
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                DynamicObject row = rows.addNew();
                ((Map<?, ?>) item).forEach((k, v) -> {
                    DynamicProperty property = itemType.getProperty(k.toString());
                    row.set(k.toString(), property == null ? v : property.convert(v));
                });
            }
        }
        return rows;
    }
}
