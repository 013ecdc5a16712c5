// Stand-in for the host platform (kd.bos): multilingual text, stored as a LocaleString.
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MuliLangTextProp extends DynamicProperty {
    public MuliLangTextProp(String name, String displayName) {
        super(name, "muliLangText", displayName);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof LocaleString) {
            return value;
        }
        LocaleString text = new LocaleString();
        if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((k, v) -> text.put(k.toString(), v == null ? null : v.toString()));
        } else {
            text.setLocaleValue(value.toString());
        }
        return text;
    }
}
