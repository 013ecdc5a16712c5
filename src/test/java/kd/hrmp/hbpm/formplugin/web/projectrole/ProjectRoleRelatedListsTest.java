/*
 * Covers the views around a single role: the role tree F7, the team's related-role query list, the
 * role relate-info header and the role relation list. Data comes from
 * ProjectRoleTreeListTest.seedTeams, which creates orgs O1 and O2, admin org A and teams T1 and
 * T2, plus enabled roles R1 on T1 and R2 on T2. r1 keeps R1's id for the header and relation
 * tests.
 */
package kd.hrmp.hbpm.formplugin.web.projectrole;

import static kd.hrmp.hbpm.formplugin.web.projectrole.ProjectRoleTreeListTest.O1;
import static kd.hrmp.hbpm.formplugin.web.projectrole.ProjectRoleTreeListTest.T1;
import static kd.hrmp.hbpm.formplugin.web.projectrole.ProjectRoleTreeListTest.T2;
import static kd.hrmp.hbpm.formplugin.web.projectrole.ProjectRoleTreeListTest.role;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.TestHost;

/** Role tree F7, team related roles, role related info, role relations. */
class ProjectRoleRelatedListsTest {
    long r1;

    @BeforeEach
    void setUp() {
        ProjectRoleTreeListTest.seedTeams();
        r1 = role("R1", T1, "1");
        role("R2", T2, "1");
    }

    @Test
    void treeF7SetsEffDateParamsAndMapsBelongAdminOrg() {
        // The current user is granted org O1 only.
        TestHost.seed("perm_orgperm", "user", TestHost.USER, "org", O1);
        // effectdate, passed as a custom param, is expected to be consumed and replaced by the
        // eff-date control params.
        ListView f7 = TestHost.open(new ListShowParameter(), "hbpm_projectroletreef7", "effectdate", "2024-01-01");
        FormShowParameter shown = f7.getFormShowParameter();
        assertEquals(Boolean.TRUE, shown.getCustomParam("isShowEffDateControl"));
        assertEquals(Boolean.FALSE, shown.getCustomParam("selData"));
        assertEquals("effDate", shown.getCustomParam("effDateFieldType"));
        assertNull(shown.getCustomParam("effectdate"));
        // The belong-admin-org column filter is rewritten onto projteam.org; applied to roles it
        // matches R1 alone, because T1 is in O1 and T2 in O2.
        List<QFilter> filters = f7.filterColumn("projteam.belongadminorg").getCustomQFilters();
        assertEquals("projteam.org", filters.get(0).getProperty());
        assertEquals(1, new HRBaseServiceHelper("hbpm_projectroles").query("id", filters.toArray(new QFilter[0])).length);
        assertTrue(f7.filterColumn("projteam.name").getCustomQFilters().isEmpty());
    }

    static List<Object> numbers(ListView list) {
        return ProjectRoleTreeListTest.numbers(list);
    }

    @Test
    void teamRelatedRolesOpenNewRoleAndRefreshOnSave() {
        // currentObjectPKId names the team as a string, which limits the list to roles of T1.
        ListView list = TestHost.open(new ListShowParameter(), "hbpm_projectrolequerylist", "currentObjectPKId", String.valueOf(T1));
        assertEquals(Collections.singletonList("R1"), numbers(list));
        // newprojectrole opens the detail bill modally, with source relate_info_new and the team
        // preset.
        list.invokeOperation("newprojectrole");
        FormView added = list.getShownForms().get(0);
        FormShowParameter parameter = added.getFormShowParameter();
        assertEquals("hbpm_projectrolesdetail", parameter.getFormId());
        assertEquals(ShowType.Modal, parameter.getOpenStyle().getShowType());
        assertEquals("relate_info_new", parameter.getCustomParam("source"));
        assertEquals(String.valueOf(T1), parameter.getCustomParam("projteam"));
        // Seeded while the form is open, so it only appears if closing with new_success refreshes
        // the list.
        role("R3", T1, "1");
        added.returnDataToParent("new_success");
        added.close();
        assertEquals(Arrays.asList("R1", "R3"), numbers(list));
    }

    @Test
    void relatedRolesCloseWithoutSaveLeavesListAndSaveNewOpensAgain() {
        ListView list = TestHost.open(new ListShowParameter(), "hbpm_projectrolequerylist", "currentObjectPKId", String.valueOf(T1));
        list.invokeOperation("newprojectrole");
        role("R3", T1, "1");
        // Closing without return data must leave the list unrefreshed, so R3 stays hidden.
        list.getShownForms().get(0).close();
        assertEquals(Collections.singletonList("R1"), numbers(list));
        list.invokeOperation("newprojectrole");
        FormView second = list.getShownForms().get(1);
        // save_new_Success refreshes the list and opens another new form, which makes three shown
        // forms.
        second.returnDataToParent("save_new_Success");
        second.close();
        assertEquals(Arrays.asList("R1", "R3"), numbers(list));
        assertEquals(3, list.getShownForms().size());
        // Without currentObjectPKId there is no team limit, so all three roles are listed.
        assertEquals(3, numbers(TestHost.open(new ListShowParameter(), "hbpm_projectrolequerylist")).size());
    }

    @Test
    void relateInfoShowsRoleNameAndNumber() {
        // The header labels show the role's name and number.
        FormView info = TestHost.open(new FormShowParameter(), "hbpm_projectrolerelateinfo", "currentObjectPKId", r1);
        assertEquals("角色R1", ((Label) info.getControl("lblname")).getText());
        assertEquals("R1", ((Label) info.getControl("lblnumber")).getText());
    }

    @Test
    void relationsOfADutyRoleLeaveOutAdministrativeOnes() {
        // Two org-team classifications; ADM applies to 1010 only, while COOP applies to both 1010
        // and 1020.
        TestHost.seed("haos_otclassify", "id", 1010L, "name", "行政");
        TestHost.seed("haos_otclassify", "id", 1020L, "name", "项目");
        TestHost.seed("hbpm_reportcoreltype", "id", 1010L, "number", "ADM", "orgteamtype", Arrays.asList(1010L));
        TestHost.seed("hbpm_reportcoreltype", "id", 1020L, "number", "COOP", "orgteamtype", Arrays.asList(1010L, 1020L));
        // r1's reporting role has a COOP and an ADM relation to other, and other's reporting role
        // points back at r1. Only r1's COOP row is expected: the ADM row and the incoming relation
        // are both left out.
        long other = role("R9", T2, "1");
        long mine = TestHost.seed("hbpm_reportingrole", "name", "经理", "position", r1).getLong("id");
        long theirs = TestHost.seed("hbpm_reportingrole", "name", "他", "position", other).getLong("id");
        long coop = TestHost.seed("hbpm_reportingrelation", "role", mine, "reportingtype", 1020L, "parent", other).getLong("id");
        TestHost.seed("hbpm_reportingrelation", "role", mine, "reportingtype", 1010L, "parent", other);
        TestHost.seed("hbpm_reportingrelation", "role", theirs, "reportingtype", 1020L, "parent", r1);
        ListView list = TestHost.open(new ListShowParameter(), "hbpm_projectrolerelationlist", "currentObjectPKId", String.valueOf(r1));
        assertEquals(1, list.getRows().size());
        assertEquals(coop, list.getRows().get(0).getLong("id"));
        // A pk that matches no role leaves the list unnarrowed, so all three relation rows show.
        ListView unknown = TestHost.open(new ListShowParameter(), "hbpm_projectrolerelationlist", "currentObjectPKId", 1L);
        assertEquals(3, unknown.getRows().size());
        // The relation-type column filter offers only types that are not limited to 1010, which
        // here means COOP.
        List<QFilter> filters = list.filterColumn("reportingtype.name").getCustomQFilters();
        List<String> offered = new ArrayList<>();
        for (DynamicObject type : new HRBaseServiceHelper("hbpm_reportcoreltype").query("number", filters.toArray(new QFilter[0]))) {
            offered.add(type.getString("number"));
        }
        assertEquals(Collections.singletonList("COOP"), offered);
        assertTrue(list.filterColumn("role.name").getCustomQFilters().isEmpty());
    }
}
