// Stand-in for the host platform (kd.bos): data locks, one holder per entity, pk and operation key.
// The holder is the current user (RequestContext); another user's require fails with a message.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class MutexHelper {
    private static final Map<String, Long> HOLDERS = new HashMap<>();

    public static synchronized boolean require(String entityId, String pkId, String opKey, boolean strict, StringBuilder errMsg) {
        String key = entityId + "|" + pkId + "|" + opKey;
        long user = RequestContext.get().getCurrUserId();
        Long holder = HOLDERS.get(key);
        if (holder != null && holder != user) {
            errMsg.append(String.format("该数据正在被用户 %s 锁定，请稍后再试。", userName(holder)));
            return false;
        }
        HOLDERS.put(key, user);
        return true;
    }

    /** Lets go the current user's locks on a record, as the host does when the form opened for it closes. */
    public static synchronized void release(String entityId, String pkId) {
        HOLDERS.entrySet().removeIf(e -> e.getKey().startsWith(entityId + "|" + pkId + "|") && e.getValue() == RequestContext.get().getCurrUserId());
    }

    /** Lets go the current user's lock under one operation key. */
    public static synchronized void release(String entityId, String pkId, String opKey) {
        HOLDERS.remove(entityId + "|" + pkId + "|" + opKey, RequestContext.get().getCurrUserId());
    }

    /** Drops every lock, for a new run. */
    public static synchronized void clearAll() {
        HOLDERS.clear();
    }

    private static String userName(long userId) {
        DynamicObject user = new HRBaseServiceHelper("bos_user").queryOne("name", userId);
        return user == null || user.getString("name") == null ? String.valueOf(userId) : user.getString("name");
    }
}
