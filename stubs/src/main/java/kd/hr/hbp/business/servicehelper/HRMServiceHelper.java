// Stand-in for the HR platform layer (kd.hr.hbp): calls to other HR applications' services, answered
// from the org rows in the store. Known: haos IHAOSProjectGroupService.getInfoByIdAndTime(List<Map>
// with projectGroupId, checkTime) gives the project groups (haos_projteambaseinfo) in effect then;
// haos IHAOSAdminOrgService.queryAllSubOrg(List<Long> orgIds, Date date) gives {"orgId": id} for each
// admin org (haos_adminorghr) and each of its subordinates in effect on the date. Others throw.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class HRMServiceHelper {
    @SuppressWarnings("unchecked")
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        String key = appId + "." + serviceName + "." + methodName;
        switch (key) {
            case "haos.IHAOSProjectGroupService.getInfoByIdAndTime":
                return projectGroups((List<Map<String, Object>>) args[0]);
            case "haos.IHAOSAdminOrgService.queryAllSubOrg":
                return subOrgs((Collection<Long>) args[0], (Date) args[1]);
            default:
                throw new IllegalArgumentException("no such HR service: " + key);
        }
    }

    private static List<Map<String, Object>> projectGroups(List<Map<String, Object>> params) {
        List<Map<String, Object>> result = new ArrayList<>();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_projteambaseinfo");
        for (Map<String, Object> param : params) {
            Object id = param.get("projectGroupId");
            Date time = (Date) param.get("checkTime");
            QFilter byId = new QFilter("id", "=", id).or("boid", "=", id);
            for (DynamicObject row : helper.query("id,boid,name,number,org,parentorg,establishmentdate",
                    new QFilter[]{byId}, "id")) {
                if (inEffect(row, time)) {
                    Map<String, Object> info = new HashMap<>();
                    info.put("projectGroupId", id);
                    info.put("id", row.getLong("id"));
                    info.put("boid", boid(row));
                    info.put("name", row.getString("name"));
                    info.put("number", row.getString("number"));
                    info.put("org", DynamicObject.toLong(row.getRaw("org")));
                    info.put("parentorg", DynamicObject.toLong(row.getRaw("parentorg")));
                    info.put("establishmentdate", row.getDate("establishmentdate"));
                    result.add(info);
                    break;
                }
            }
        }
        return result;
    }

    private static List<Map<String, Long>> subOrgs(Collection<Long> orgIds, Date date) {
        Map<Long, List<Long>> children = new HashMap<>();
        Set<Long> existing = new LinkedHashSet<>();
        for (DynamicObject row : new HRBaseServiceHelper("haos_adminorghr").query("id,boid,parentorg,bsed,bsled", null, "id")) {
            if (inEffect(row, date)) {
                existing.add(boid(row));
                children.computeIfAbsent(DynamicObject.toLong(row.getRaw("parentorg")), k -> new ArrayList<>()).add(boid(row));
            }
        }
        Set<Long> found = new LinkedHashSet<>();
        Deque<Long> todo = new ArrayDeque<>(orgIds);
        while (!todo.isEmpty()) {
            Long id = todo.poll();
            if (id != null && existing.contains(id) && found.add(id)) {
                todo.addAll(children.getOrDefault(id, new ArrayList<>()));
            }
        }
        List<Map<String, Long>> result = new ArrayList<>();
        found.forEach(id -> {
            Map<String, Long> map = new HashMap<>();
            map.put("orgId", id);
            result.add(map);
        });
        return result;
    }

    /** The record's business id: boid, or the id of a row without one. */
    private static long boid(DynamicObject row) {
        long boid = row.getLong("boid");
        return boid == 0L ? row.getLong("id") : boid;
    }

    /** Whether the version is in effect on that day; a missing start or end does not limit it. */
    private static boolean inEffect(DynamicObject row, Date time) {
        if (time == null) {
            return true;
        }
        Calendar day = Calendar.getInstance();
        day.setTime(time);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        Date bsed = row.getDate("bsed");
        Date bsled = row.getDate("bsled");
        return (bsed == null || !bsed.after(time)) && (bsled == null || !bsled.before(day.getTime()));
    }
}
