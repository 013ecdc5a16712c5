// Stand-in for the host platform (kd.bos): reads metadata/<key>.json from the classpath into typed
// entity types. Field types: text, muliLangText, boolean, long, integer, decimal, date, datetime,
// combo:v=caption,..., basedata:<entity>, mulbasedata:<entity>; an object value is an entry.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;

public class MetadataServiceHelper {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, JSONObject> METADATA = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String key) {
        MainEntityType type = TYPES.get(key);
        if (type == null) {
            type = new MainEntityType(key);
            TYPES.put(key, type);
            addFields(type, getMetadata(key).getJSONObject("fields"));
            addFields(type, getMetadata(key).getJSONObject("entries"));
        }
        return type;
    }

    /** The whole metadata file of a form or entity. */
    public static synchronized JSONObject getMetadata(String key) {
        JSONObject metadata = METADATA.get(key);
        if (metadata == null) {
            try (InputStream in = MetadataServiceHelper.class.getResourceAsStream("/metadata/" + key + ".json")) {
                if (in == null) {
                    throw new IllegalArgumentException("no metadata for " + key);
                }
                byte[] bytes = new byte[in.available()];
                int read = 0;
                while (read < bytes.length) {
                    read += in.read(bytes, read, bytes.length - read);
                }
                metadata = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            METADATA.put(key, metadata);
        }
        return metadata;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (type.getProperty("id") == null) {
            type.addProperty(new DynamicProperty("id", "long", "ID"));
        }
        if (fields == null) {
            return;
        }
        fields.forEach((name, spec) -> {
            if (spec instanceof JSONObject) {
                DynamicObjectType itemType = new DynamicObjectType(name);
                addFields(itemType, (JSONObject) spec);
                type.addProperty(new EntryProp(name, itemType, name));
                return;
            }
            String[] parts = spec.toString().split("\\|", 2);
            String display = parts.length > 1 ? parts[1] : name;
            String kind = parts[0];
            String arg = kind.contains(":") ? kind.substring(kind.indexOf(':') + 1) : null;
            switch (kind.contains(":") ? kind.substring(0, kind.indexOf(':')) : kind) {
                case "basedata":
                    type.addProperty(new BasedataProp(name, arg, display));
                    break;
                case "mulbasedata":
                    type.addProperty(new MulBasedataProp(name, arg, display));
                    break;
                case "combo":
                    type.addProperty(new ComboProp(name, arg, display));
                    break;
                case "muliLangText":
                    type.addProperty(new MuliLangTextProp(name, display));
                    break;
                case "date":
                    type.addProperty(new DateProp(name, display));
                    break;
                case "datetime":
                    type.addProperty(new DateTimeProp(name, display));
                    break;
                default:
                    type.addProperty(new DynamicProperty(name, kind, display));
            }
        });
    }
}
