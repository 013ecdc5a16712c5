// Stand-in for the host platform (kd.bos): a drop-down with value=caption items.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {
    private final Map<String, String> items = new LinkedHashMap<>();

    public ComboProp(String name, String items, String displayName) {
        super(name, "combo", displayName);
        for (String item : items.split(",")) {
            String[] pair = item.split("=", 2);
            this.items.put(pair[0], pair.length > 1 ? pair[1] : pair[0]);
        }
    }

    public String getItemByName(String value) {
        return items.get(value);
    }
}
