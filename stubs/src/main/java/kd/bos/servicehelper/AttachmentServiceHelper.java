// Stand-in for the host platform (kd.bos): saves a form's temporary attachments as rows of
// bos_attachment (formid, pkid, appid, panel, name, url), one row per attachment of each panel.
package kd.bos.servicehelper;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AttachmentServiceHelper {
    public static void saveTempAttachments(String formId, Object pkId, String appId, Map<String, Object> attachmentInfo) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_attachment");
        attachmentInfo.forEach((panel, value) -> {
            Collection<?> items = value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
            for (Object item : items) {
                DynamicObject row = helper.generateEmptyDynamicObject();
                row.set("formid", formId);
                row.set("pkid", String.valueOf(pkId));
                row.set("appid", appId);
                row.set("panel", panel);
                if (item instanceof Map) {
                    Map<?, ?> map = (Map<?, ?>) item;
                    row.set("name", map.get("name") == null ? null : map.get("name").toString());
                    row.set("url", map.get("url") == null ? null : map.get("url").toString());
                } else {
                    row.set("name", String.valueOf(item));
                }
                helper.saveOne(row);
            }
        });
    }
}
