// Stand-in for the host platform (kd.bos): the permitted orgs, with a JSON form for the page cache.
// Read back from JSON the org ids are as fastjson gives them (Integer for small numbers).
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class HasPermOrgResultImpl implements HasPermOrgResult {
    private final boolean hasAllOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResultImpl(boolean hasAllOrgPerm, List<Long> hasPermOrgs) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgs = hasPermOrgs == null ? new ArrayList<>() : hasPermOrgs;
    }

    public boolean hasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }

    public String toSerializeStr() {
        JSONObject json = new JSONObject();
        json.put("hasAllOrgPerm", hasAllOrgPerm);
        json.put("hasPermOrgs", hasPermOrgs);
        return json.toJSONString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static HasPermOrgResultImpl fromSerializeStr(String text) {
        JSONObject json = JSON.parseObject(text);
        List orgs = json.getJSONArray("hasPermOrgs");
        return new HasPermOrgResultImpl(json.getBooleanValue("hasAllOrgPerm"), orgs);
    }
}
