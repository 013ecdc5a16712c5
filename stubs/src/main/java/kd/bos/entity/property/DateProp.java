// Stand-in for the host platform (kd.bos): a date.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends DynamicProperty {
    public DateProp(String name, String displayName) {
        super(name, "date", displayName);
    }
}
