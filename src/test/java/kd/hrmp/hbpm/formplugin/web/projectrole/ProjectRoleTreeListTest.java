/*
 * Covers the project-role list and its team tree on hbpm_projectroletreelist: the tree content,
 * row filtering by node and by permission, the change, cooperation-change, new, import, disable
 * and enable operations, and the project-team column filter. Each test starts from seedTeams plus
 * R1 and R3 (disabled) on T1 and R2 on T2. Helpers click a tree node, read the shown role numbers
 * in order and fetch the newest shown form; ProjectRoleRelatedListsTest reuses seedTeams, role,
 * numbers and the fixed ids.
 */
package kd.hrmp.hbpm.formplugin.web.projectrole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.TestHost;

/** Role list and role tree list, on the form hbpm_projectroletreelist. */
class ProjectRoleTreeListTest {
    /**
     * Fixed ids make tree captions and custom params comparable as plain strings.
     */
    static final long A = 1001000000000101L, T1 = 1001000000000102L, T2 = 1001000000000103L;
    static final long O1 = 1001000000000201L, O2 = 1001000000000202L;
    long r1, r2, r3;

    /** Admin org A holds project team T1, which holds T2; T1 is in org O1, T2 in O2. */
    static void seedTeams() {
        // Each team is seeded both as an admin org team and as project-team base info under the
        // same id, so a tree node id can be used as the role's projteam value.
        TestHost.reset();
        TestHost.seed("bos_org", "id", O1, "name", "一");
        TestHost.seed("bos_org", "id", O2, "name", "二");
        TestHost.seed("haos_adminorgteam", "id", A, "name", "总部", "otclassify", 1010L, "enable", "1", "iscurrentversion", "1");
        TestHost.seed("haos_adminorgteam", "id", T1, "name", "项目一", "otclassify", 1020L, "parentorg", A, "enable", "1", "iscurrentversion", "1");
        TestHost.seed("haos_adminorgteam", "id", T2, "name", "项目二", "otclassify", 1020L, "parentorg", T1, "enable", "1", "iscurrentversion", "1");
        TestHost.seed("haos_projteambaseinfo", "id", T1, "name", "项目一", "number", "P1", "org", O1, "parentorg", A, "establishmentdate", "2024-01-01", "enable", "1", "iscurrentversion", "1");
        TestHost.seed("haos_projteambaseinfo", "id", T2, "name", "项目二", "number", "P2", "org", O2, "parentorg", T1, "establishmentdate", "2024-01-01", "enable", "1", "iscurrentversion", "1");
    }

    /**
     * The name is the number prefixed with 角色; enable is "1" or "0", and every role is put in org
     * O1.
     */
    static long role(String number, long team, String enable) {
        return TestHost.seed("hbpm_projectroles", "name", "角色" + number, "number", number, "projteam", team, "org", O1,
                "enable", enable, "iscurrentversion", "1", "rolesourcetype", "2").getLong("id");
    }

    @BeforeEach
    void setUp() {
        seedTeams();
        r1 = role("R1", T1, "1");
        r2 = role("R2", T2, "1");
        r3 = role("R3", T1, "0");
    }

    static ListView openList() {
        return TestHost.open(new ListShowParameter(), "hbpm_projectroletreelist");
    }

    static ListView clickNode(ListView list, long node) {
        // The node is clicked by its id as a string; the list is returned so calls can be chained.
        list.getTreeView().treeNodeClick("", String.valueOf(node));
        return list;
    }

    static List<Object> numbers(ListView list) {
        List<Object> shown = new ArrayList<>();
        list.getShownRows().forEach(r -> shown.add(r.get("number")));
        return shown;
    }

    static FormView lastShown(FormView view) {
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    @Test
    void changeOpensDetailAndItsCloseRefreshes() {
        // Without include-child, the T1 node shows only T1's roles, R1 and the disabled R3.
        ListView list = clickNode(openList(), T1);
        assertEquals(Arrays.asList("R1", "R3"), numbers(list));
        list.select(r1);
        assertTrue(list.invokeOperation("change").isSuccess());
        FormView detail = lastShown(list);
        assertEquals("hbpm_projectrolesdetail", detail.getFormShowParameter().getFormId());
        assertEquals("modify", detail.getFormShowParameter().getCustomParam("source"));
        assertEquals(r1, ((BillShowParameter) detail.getFormShowParameter()).getPkId());
        // Seeded while the detail is open, so it only shows if closing the detail refreshes the
        // list.
        role("R4", T1, "1");
        detail.close();
        assertEquals(Arrays.asList("R1", "R3", "R4"), numbers(list));
        // After the detail closes, a different user must be able to take the change_donothing lock
        // on r1.
        RequestContext.get().setCurrUserId(TestHost.USER + 1);
        assertTrue(MutexHelper.require("hbpm_projectrolesdetail", String.valueOf(r1), "change_donothing", true, new StringBuilder()));
    }

    @Test
    void treeListsTheTeamAndSubTeamsWithinPermittedOrgs() {
        ListView list = openList();
        // The tree text nests each child inside brackets after its name(id), so T2 appears under
        // T1.
        assertTrue(list.describe().get("tree").toString().contains("项目一(" + T1 + ")[项目二(" + T2 + ")]"));
        // Include-child makes the T1 node also list T2's R2.
        list.getModel().setValue("chkincludechild", true);
        assertEquals(Arrays.asList("R1", "R2", "R3"), numbers(clickNode(list, T1)));
        // An org grant on O2 only narrows the same click to R2.
        TestHost.seed("perm_orgperm", "user", TestHost.USER, "org", O2);
        ListView limited = openList();
        limited.getModel().setValue("chkincludechild", true);
        assertEquals(Collections.singletonList("R2"), numbers(clickNode(limited, T1)));
    }

    @Test
    void changesNeedOneEnabledUnlockedRole() {
        ListView list = clickNode(openList(), T1);
        // With nothing selected, change is refused with a notice, which is removed here so the
        // later list of notices starts clean.
        assertFalse(list.invokeOperation("change").isSuccess());
        assertEquals("tip: 请选择要执行的数据。", list.getNotifications().remove(0));
        list.select(r1, r3);
        assertFalse(list.invokeOperation("change").isSuccess());
        assertFalse(list.invokeOperation("reportingrelchange").isSuccess());
        list.select(r3);
        list.invokeOperation("change");
        list.invokeOperation("reportingrelchange");
        // The four notices, in order: two roles selected, for change and then cooperation change;
        // a single disabled role, for both operations.
        assertEquals(Arrays.asList("tip: “变更操作”仅支持单选。", "tip: 一次只能变更一个项目角色协助关系。",
                "tip: 不可变更已禁用的项目角色信息。", "tip: 不可变更已禁用的项目角色协作关系。"), list.getNotifications());
        // Another user locks r1 for change; the current user is restored before selecting r1, so
        // the refusal comes from the lock.
        RequestContext.get().setCurrUserId(TestHost.USER + 1);
        MutexHelper.require("hbpm_projectrolesdetail", String.valueOf(r1), "change_donothing", true, new StringBuilder());
        RequestContext.get().setCurrUserId(TestHost.USER);
        list.select(r1);
        assertFalse(list.invokeOperation("reportingrelchange").isSuccess());
        assertTrue(list.getNotifications().get(4).contains("锁定"));
        // The refusal must show no form; once the locks are cleared, the same operation opens the
        // detail with source cooperationchange.
        assertTrue(list.getShownForms().isEmpty());
        MutexHelper.clearAll();
        list.invokeOperation("reportingrelchange");
        assertEquals("cooperationchange", lastShown(list).getFormShowParameter().getCustomParam("source"));
    }

    @Test
    void newAndImportPresetOnlyAPermittedProjectTeam() {
        ListView list = openList();
        list.invokeOperation("new");
        // With no tree node clicked, new is refused with the admin-org notice, while import still
        // opens but without a team.
        assertEquals("tip: 在行政组织下无法新增角色，请检查选中数据后再试。", list.getNotifications().get(0));
        list.invokeOperation("importroleplan");
        assertNull(lastShown(list).getFormShowParameter().getCustomParam("projteam"));
        // After clicking T1, new opens the detail with source new and T1 preset.
        clickNode(list, T1).invokeOperation("new");
        FormView added = lastShown(list);
        assertEquals("new", added.getFormShowParameter().getCustomParam("source"));
        assertEquals(String.valueOf(T1), added.getFormShowParameter().getCustomParam("projteam"));
        // Returning saveandadd on close opens a further new detail, which makes three shown forms.
        added.returnDataToParent("saveandadd");
        added.close();
        assertEquals(3, list.getShownForms().size());
        assertEquals("hbpm_projectrolesdetail", lastShown(list).getFormShowParameter().getFormId());
        list.invokeOperation("importroleplan");
        assertEquals("hbpm_importrolesplan", lastShown(list).getFormShowParameter().getFormId());
        assertEquals(String.valueOf(T1), lastShown(list).getFormShowParameter().getCustomParam("projteam"));
        // Once the user's org grant is O2 only, import no longer presets T1.
        TestHost.seed("perm_orgperm", "user", TestHost.USER, "org", O2);
        list.invokeOperation("importroleplan");
        assertNull(lastShown(list).getFormShowParameter().getCustomParam("projteam"));
        // A data rule on team number = P2 permits T2 and excludes T1.
        TestHost.seed("perm_datarule", "user", TestHost.USER, "entity", "haos_projteambaseinfo", "property", "number", "cp", "=", "value", "P2");
        assertTrue(kd.hrmp.hbpm.business.service.projectrole.ProjectRoleBusiness.checkPermWithDataAndBU(T2));
        assertFalse(kd.hrmp.hbpm.business.service.projectrole.ProjectRoleBusiness.checkPermWithDataAndBU(T1));
    }

    @Test
    void disableNeedsEnabledRolesAndItsCloseRefreshes() {
        ListView list = clickNode(openList(), T1);
        // A selection containing the disabled r3 is refused with the already-disabled notice.
        list.select(r1, r3);
        list.invokeOperation("btndisable");
        assertEquals("tip: 数据已为禁用状态。", list.getNotifications().get(0));
        list.select(r1);
        list.invokeOperation("btndisable");
        FormView dialog = lastShown(list);
        assertEquals("hbpm_disableinfo", dialog.getFormShowParameter().getFormId());
        // The dialog receives a map from each selected pk to its role name.
        Map<?, ?> idNameMap = dialog.getFormShowParameter().getCustomParam("idNameMap");
        assertEquals("角色R1", idNameMap.get(r1));
        role("R5", T1, "1");
        dialog.close();
        // Closing the dialog refreshes the list: R1, R3 and the newly seeded R5.
        assertEquals(3, list.getShownRows().size());
    }

    @Test
    void enableRefreshesOnlyAfterASuccess() {
        ListView list = clickNode(openList(), T1);
        role("R6", T1, "1");
        // Enabling a pk that matches no role must not refresh, so R6, seeded just before, stays
        // hidden and two rows remain.
        list.select(1L);
        list.invokeOperation("enable_donothing");
        assertEquals(2, list.getShownRows().size());
        list.select(r3);
        list.invokeOperation("enable_donothing");
        // Enabling r3 refreshes the list: r3 shows as enabled at row 1 and R6 appears.
        assertEquals("1", list.getShownRows().get(1).get("enable"));
        assertEquals(3, list.getShownRows().size());
    }

    @Test
    void teamColumnFilterKeepsPermittedTeamsPerField() {
        // Org grant O1, a data rule for numbers like P%, and a team X1 in O1 whose number fails
        // that rule.
        TestHost.seed("perm_orgperm", "user", TestHost.USER, "org", O1);
        TestHost.seed("perm_datarule", "user", TestHost.USER, "entity", "haos_projteambaseinfo", "property", "number", "cp", "like", "value", "P%");
        TestHost.seed("haos_projteambaseinfo", "id", 1001000000000104L, "name", "外", "number", "X1", "org", O1, "enable", "1");
        ListView list = openList();
        // A cached entry for another field, to check that it survives the team filter.
        list.getPageCache().put("hisCustomQFilters", "{\"name\":[\"x\"]}");
        // Filtered twice so the cache can be checked for a duplicated team entry.
        list.filterColumn("projteam.name");
        SetFilterEvent event = list.filterColumn("projteam.name");
        QFilter[] filters = event.getCustomQFilters().toArray(new QFilter[0]);
        List<Long> kept = new ArrayList<>();
        for (DynamicObject team : new HRBaseServiceHelper("haos_projteambaseinfo").query("id", filters)) {
            kept.add(team.getLong("id"));
        }
        // Only T1 is kept: T2 is in O2 and X1 fails the number rule.
        assertEquals(Collections.singletonList(T1), kept);
        String cache = list.getPageCacheValue("hisCustomQFilters");
        // Splitting on projteam.name giving two parts means the key occurs exactly once after two
        // filter calls, and the earlier name entry is still there.
        assertTrue(cache.contains("\"name\":[\"x\"]") && cache.split("projteam.name").length == 2, cache);
        // Columns other than the team get no custom filters.
        assertTrue(list.filterColumn("number").getCustomQFilters().isEmpty());
    }
}
