// Stand-in for the host platform (kd.bos): a date with time.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {
    public DateTimeProp(String name, String displayName) {
        super(name, "datetime", displayName);
    }
}
