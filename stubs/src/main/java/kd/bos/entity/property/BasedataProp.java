// Stand-in for the host platform (kd.bos): a reference to a row of another entity, stored as its id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.servicehelper.MetadataServiceHelper;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId, String displayName) {
        super(name, "basedata", displayName);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /**
     * Gives the fixed "name" in this stub, unlike the platform, where the field's configured
     * display property is returned.
     */
    public String getDisplayProp() {
        return "name";
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return MetadataServiceHelper.getDataEntityType(baseEntityId);
    }

    @Override
    public Object convert(Object value) {
        if (value instanceof DynamicObject || value == null) {
            return value;
        }
        String text = value.toString();
        return text.isEmpty() || "0".equals(text) ? null : Long.valueOf(text);
    }
}
