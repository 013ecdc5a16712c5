/*
 * Tests the form that imports a role plan into a project team. The form opens with the team id as
 * a param. Choosing a plan fills one entry row per plan role, numbered by a code rule with prefix
 * "R" and length 3, and saving creates project roles under the team's org. Each row takes the
 * main-head role type when its plan row is flagged as main head, and the other type otherwise. The
 * page cache keeps numbering state, and a later session continues from it.
 */
package kd.hrmp.hbpm.formplugin.web.projectrole;

import static java.util.Arrays.asList;
import static kd.hrmp.hbpm.TestHost.seed;
import static kd.hrmp.hbpm.formplugin.web.projectrole.ProjectRoleFormEditPluginTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.*;

import org.junit.jupiter.api.*;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.TestHost;

class ImportRolePlanEditPluginTest {
    Object org, team, planA, planB;

    @BeforeEach
    void setUp() {
        TestHost.reset();
        org = seed("bos_org").getPkValue();
        team = seed("haos_projteambaseinfo", "org", org).getPkValue();
        seed("hbpm_rolestype", "ismainhead", true, "enable", "1", "name", "H");
        seed("hbpm_rolestype", "enable", "1", "name", "M");
        // Numbers are modifiable, so generated numbers stay editable in the entry.
        seed("bos_coderule", "entity", "hbpm_projectrolesdetail", "prefix", "R", "length", 3, "modifiable", true);
        Object boss = seed("hbpm_rolelibrary", "name", "经理").getPkValue();
        Object staff = seed("hbpm_rolelibrary", "name", "成员").getPkValue();
        planA = plan(row(boss, "1"), row(staff, "0"));
        planB = plan(row(staff, "0"));
    }

    /**
     * Every plan here shares one otclassify value, and the picker test shows that a plan with
     * another value is not offered.
     */
    static Object plan(Object... rows) {
        return seed("hbpm_roleplan", "otclassify", 1020L, "roleentryentity", asList(rows)).getPkValue();
    }

    static JSONObject row(Object role, String mainHead) {
        return new JSONObject().fluentPut("role", role).fluentPut("ismainhead", mainHead);
    }

    FormView open() {
        return TestHost.open(new BaseShowParameter(), "hbpm_importrolesplan", "projteam", team.toString());
    }

    /**
     * Output runs field by field: all rows of the first field, then all rows of the next, each
     * turned to text.
     */
    static List<Object> column(IDataModel model, String... fields) {
        return Stream.of(fields).flatMap(f -> model.getEntryEntity("entryentity").stream().map(r -> String.valueOf(r.get(f)))).collect(Collectors.toList());
    }

    @Test
    void planRowsAndNumbers() {
        FormView view = open();
        IDataModel model = view.getModel();
        // design and bsed both default to the current day.
        assertEquals(asList(team, TODAY, TODAY), value(view, "projteam", "design", "bsed"));
        assertEquals(0, model.getEntryRowCount("entryentity"));
        model.setValue("roleplan", planA);
        // Two plan rows give R001 and R002.
        assertEquals(asList("R001", "R002"), column(model, "plannumber"));
        assertEquals(asList("经理", "成员", "true", "false", "H", "M"), column(model, "planname", "isdutypers", "rolestype.name"));
        assertTrue(view.getEnable("plannumber#1"));

        // Switching plans replaces the rows and restarts the numbers in that session, so planB's
        // single row gets R001.
        model.setValue("roleplan", planB);
        assertEquals(asList("R001"), column(model, "plannumber"));
        // Changing design copies the same date into bsed.
        model.setValue("design", "2024-01-02");
        assertEquals("2024-01-02", value(view, "bsed"));
        model.setValue("plannumber", "X9", 0);
        assertTrue(view.invokeOperation("btnsave").isSuccess());
        DynamicObject role = new HRBaseServiceHelper("hbpm_projectroles").queryOne("", new QFilter("projteam", "=", team));
        // The saved role takes its org from the team and is stored as enabled, as the current
        // version, and with source type "2".
        assertEquals(asList("成员", "X9", "M", false, org, "2024-01-02", "2024-01-02", "1", "1", "2"), asList(role.getString("name"), role.getString("number"),
                role.getString("rolestype.name"), role.getBoolean("isdutypers"), role.get("org.id"), day(role.getDate("design")), day(role.getDate("bsed")),
                role.getString("enable"), role.getString("iscurrentversion"), role.getString("rolesourcetype")));
        // The cache key is used as spelled here. It holds the org and the numbers in use,
        // including the manual X9.
        String cached = view.getPageCacheValue("paln_role_code_rule_model");
        assertTrue(cached.contains("\"orgId\":\"" + org + "\"") && cached.contains("\"currentNumbers\":[\"X9\"]"), cached);
        view.close();
        model = open().getModel();
        model.setValue("roleplan", planA);
        // In a fresh session planA numbers come out as R002 then R001, so numbering does not
        // simply start again at R001 for the first row.
        assertEquals(asList("R002", "R001"), column(model, "plannumber"));
    }

    @Test
    void f7s() {
        seed("hbpm_roleplan", "otclassify", 1010L);
        Object org2 = seed("bos_org").getPkValue();
        Object team2 = seed("haos_projteambaseinfo", "org", org2).getPkValue();
        FormView view = open();
        // The plan seeded with a different otclassify is absent.
        assertEquals(asList(planA, planB), f7(view, "roleplan", -1));
        assertEquals(asList(team, team2), f7(view, "projteam", -1));
        // An org permission on org2 limits the team picker to the team under org2.
        seed("perm_orgperm", "user", TestHost.USER, "org", org2);
        assertEquals(asList(team2), f7(view, "projteam", -1));
    }
}
