/*
 * Collects an HR org and every org below it. It loads every bos_org row's id and parent link once
 * into a parent-to-children map, then walks that map breadth-first from the given org. For
 * example, if org 1 has children 2 and 3, and org 2 has child 4, the result is [1, 2, 3, 4].
 */
package kd.hrmp.hbpm.business.service.position;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Walks the HR org tree (bos_org and its parent links).
 */
public class PositionTplApplicationScopeServiceImpl implements IPositionTplApplicationScopeService {
    @Override
    public List<Long> getSubOrgId(Long orgId) {
        // Rows are keyed by their raw parent value, so top-level orgs all share one key; a lookup
        // only ever starts from the requested org.
        Map<Long, List<Long>> children = new HashMap<>();
        for (DynamicObject org : new HRBaseServiceHelper("bos_org").query("id,parent", null, "id")) {
            children.computeIfAbsent(DynamicObject.toLong(org.getRaw("parent")), k -> new ArrayList<>()).add(org.getLong("id"));
        }
        List<Long> result = new ArrayList<>();
        Deque<Long> todo = new ArrayDeque<>();
        // The start org is always the first entry, even when no bos_org row has that id.
        todo.add(orgId);
        while (!todo.isEmpty()) {
            Long id = todo.poll();
            // Skipping ids already taken stops a parent loop or a repeated link from looping
            // forever or adding an org twice; contains is a linear scan of the list.
            if (!result.contains(id)) {
                result.add(id);
                todo.addAll(children.getOrDefault(id, new ArrayList<>()));
            }
        }
        return result;
    }
}
