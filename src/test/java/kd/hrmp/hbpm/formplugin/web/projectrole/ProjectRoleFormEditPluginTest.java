/*
 * Drives the project-role detail bill hbpm_projectrolesdetail through its sources new, modify,
 * cooperationchange and relate_info_new, checking defaults, linked fields, F7 candidates,
 * validation messages and save results. setUp seeds a main-head role type and a plain one, an org,
 * a parent admin team, a project team under it, a duty role PD on the parent team, and a code rule
 * with prefix PR and length 3. The static helpers open the bill with custom params, read field
 * values as plain comparable values, collect F7 candidate pks and capture business-error messages.
 * ProjectRoleDialogTest reuses open and value.
 */
package kd.hrmp.hbpm.formplugin.web.projectrole;

import static java.util.Arrays.asList;
import static kd.hrmp.hbpm.TestHost.seed;
import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.*;

import kd.bos.bill.*;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.TestHost;

class ProjectRoleFormEditPluginTest {
    /**
     * Computed once when the class loads, in the same yyyy-MM-dd form that value returns for
     * dates.
     */
    static final String TODAY = day(new Date());
    Object head, member, org, parent, team, parentDuty;

    @BeforeEach
    void setUp() {
        TestHost.reset();
        head = seed("hbpm_rolestype", "ismainhead", true, "enable", "1").getPkValue();
        member = seed("hbpm_rolestype", "enable", "1").getPkValue();
        org = seed("bos_org").getPkValue();
        parent = seed("haos_adminorgteam", "otclassify", 1010L).getPkValue();
        team = seed("haos_projteambaseinfo", "org", org, "parentorg", parent, "otclassify", 1020L).getPkValue();
        // The duty role of the parent team is the expected default superior when the team has no
        // duty role of its own.
        parentDuty = role("PD", parent, "1", "isdutypers", true);
        seed("bos_coderule", "entity", "hbpm_projectrolesdetail", "prefix", "PR", "length", 3);
    }

    static Object role(String name, Object team, String source, Object... more) {
        // Default fields go first and the pairs in more are appended after them;
        // viewAndModifyExisting relies on its enable "0" taking effect over the default "1".
        List<Object> all = new ArrayList<>(asList("name", name, "projteam", team, "rolesourcetype", source, "enable", "1", "iscurrentversion", "1"));
        all.addAll(asList(more));
        return seed("hbpm_projectroles", all.toArray()).getPkValue();
    }

    /**
     * A null pk opens a new bill; params are key/value pairs passed to the form as custom params.
     */
    static BillView open(Object pk, Object... params) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(pk);
        return TestHost.open(parameter, "hbpm_projectrolesdetail", params);
    }

    BillView openNew(String source) {
        return open(null, "source", source, "projteam", team.toString());
    }

    static String day(Object date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    static List<Object> f7(FormView view, String field, int row) {
        return view.openF7(field, row).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * DynamicObject values become their pk and Dates become yyyy-MM-dd strings, so results compare
     * directly with seeded ids and TODAY. One field returns the bare value and several return a
     * list, which is why callers compare against asList.
     */
    static Object value(FormView view, String... fields) {
        List<Object> values = new ArrayList<>();
        for (String field : fields) {
            Object value = view.getModel().getValue(field);
            values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value instanceof Date ? day(value) : value);
        }
        return values.size() == 1 ? values.get(0) : values;
    }

    /**
     * Fails unless the action throws KDBizException, and returns its message for an exact
     * comparison.
     */
    static String error(Runnable action) {
        return assertThrows(KDBizException.class, action::run).getMessage();
    }

    @Test
    void firstRoleOfTeam() {
        BillView view = openNew("new");
        // design: afterBindData4New resets the team's date to today
        assertEquals(asList(org, true, parentDuty, head, "PR001", TODAY), value(view, "org", "isdutypers", "superroles", "rolestype", "number", "design"));
        view.close();
        // Closing the first view lets the second open reuse PR001. That view stays open holding
        // it, so the third gets PR002 and saves it, and the fourth gets PR003.
        assertEquals("PR001", value(openNew("new"), "number"));
        openNew("new").invokeOperation("save_donothing");
        assertEquals("PR003", value(openNew("new"), "number"));
    }

    @Test
    void laterRoleAndLinkedFields() {
        // Once the team has its own duty role, a new role defaults to non-duty, to that role as
        // superior and to the member role type.
        Object teamDuty = role("TD", team, "2", "isdutypers", true);
        BillView view = openNew("new");
        IDataModel m = view.getModel();
        assertEquals(asList(false, teamDuty, member), value(view, "isdutypers", "superroles", "rolestype"));
        // Making the role a duty role moves the superior up to the parent team's duty role and the
        // type to main head; the design date is copied to bsed, and a new team brings in its own
        // org.
        m.setValue("isdutypers", true);
        m.setValue("design", "2023-05-06");
        Object org2 = seed("bos_org").getPkValue();
        m.setValue("projteam", seed("haos_projteambaseinfo", "org", org2).getPkValue());
        assertEquals(asList(parentDuty, head, "2023-05-06", org2), value(view, "superroles", "rolestype", "bsed", "org"));
        // saveandadd returns its own name to the parent and keeps the view open for the next
        // entry.
        assertTrue(view.invokeOperation("saveandadd").isSuccess());
        assertEquals("saveandadd", view.getReturnData());
        assertFalse(view.isClosed());
        view.close();
        // The saved number is taken, so the next new bill must get a different one.
        assertNotEquals(value(view, "number"), value(openNew("new"), "number"));
    }

    @Test
    void viewAndModifyExisting() {
        // A disabled role whose bsed is expected to appear as disabledate in view mode.
        Object off = role("Old", team, "2", "enable", "0", "bsed", "2022-03-04");
        BillView view = open(off);
        assertEquals("项目角色-Old", view.getFormShowParameter().getCaption());
        assertEquals(BillOperationStatus.VIEW, view.getBillStatus());
        assertEquals("2022-03-04", value(view, "disabledate"));
        // In view mode a disabled role shows disabledate and hides design.
        assertTrue(view.getVisible("disabledate") && !view.getVisible("design"));

        BillView modify = open(off, "source", "modify");
        assertEquals(BillOperationStatus.EDIT, modify.getBillStatus());
        assertFalse(modify.getEnable("number"));
        // Opening with source modify sets changetype to 1020 and bsed to today, and the disabled
        // state blocks save_change.
        assertEquals(asList(1020L, TODAY), value(modify, "changetype", "bsed"));
        assertEquals("不能变更已禁用项目角色。", error(() -> modify.invokeOperation("save_change")));
    }

    @Test
    void cooperationChange() {
        Object r = role("R", team, "2");
        Object other = role("X", team, "2");
        Object reporting = seed("hbpm_reportingrole", "position", r).getPkValue();
        Object coop = seed("hbpm_reportcoreltype").getPkValue();
        // Two current relations from r's reporting role to other: one of the seeded cooperation
        // type and one of type 1010. Only the cooperation one is expected in the entry.
        Object rel = seed("hbpm_reportingrelation", "role", reporting, "reportingtype", coop, "parent", other, "iscurrentversion", "1").getPkValue();
        seed("hbpm_reportingrelation", "role", reporting, "reportingtype", 1010L, "parent", other, "iscurrentversion", "1");

        BillView view = open(r, "source", "cooperationchange");
        IDataModel m = view.getModel();
        // The entry is expected to hold one row that carries both the related role and the stored
        // relation's id.
        assertEquals(asList(1, other, rel), asList(m.getEntryRowCount("entryentity"), value(view, "parent"), value(view, "reportingrelboid")));
        // Saving with no edits is refused; a new row with only its type filled is refused until
        // its parent is set.
        assertEquals("未更改项目角色协作关系，不可保存。", error(() -> view.invokeOperation("save_coop_change")));
        m.createNewEntryRow("entryentity");
        m.setValue("reportcoreltype", coop, 1);
        assertEquals("请按要求填写“协作信息”。", error(() -> view.invokeOperation("save_coop_change")));
        m.setValue("parent", r, 1);
        assertTrue(view.invokeOperation("save_coop_change").isSuccess());
        // The change is passed to the operation as changetype cooperationchange, and effectdate is
        // set to today.
        assertEquals("cooperationchange", view.getInvokedOption("save_coop_change").getVariableValue("changetype"));
        assertEquals(TODAY, value(view, "effectdate"));
        BillView again = open(r, "source", "cooperationchange");
        // Reopening lists both rows as type/parent pairs in row order; deleting row 0 and saving
        // leaves only the row whose parent is r.
        assertEquals(asList(coop, coop, other, r).toString(), ImportRolePlanEditPluginTest.column(again.getModel(), "reportcoreltype.id", "parent.id").toString());
        again.getModel().deleteEntryRow("entryentity", 0);
        again.invokeOperation("save_coop_change");
        assertEquals(asList(r.toString()), ImportRolePlanEditPluginTest.column(open(r, "source", "cooperationchange").getModel(), "parent.id"));
    }

    @Test
    void f7Filters() {
        // Of the three cooperation types, only the first is expected in the F7: the second has
        // orgteamtype 1010 and the third has id 1010.
        Object coop = seed("hbpm_reportcoreltype", "orgteamtype", "1020").getPkValue();
        seed("hbpm_reportcoreltype", "orgteamtype", "1010");
        seed("hbpm_reportcoreltype", "id", 1010L, "orgteamtype", "1020");
        Object r = role("R", team, "2");

        BillView view = open(r);
        view.getModel().createNewEntryRow("entryentity");
        assertEquals(asList(coop), f7(view, "reportcoreltype", 0));
        // Only r is offered, even though parentDuty also exists on the parent team.
        assertEquals(asList(r), f7(view, "parent", 0));

        BillView noTeam = open(null, "source", "new");
        noTeam.getModel().setValue("changereason", seed("hbss_changereason").getPkValue());
        // Without a team, opening the change-reason F7 throws and also clears the value already
        // set.
        assertEquals("请按要求填写“所属项目团队”。", error(() -> noTeam.openF7("changereason", -1)));
        assertNull(noTeam.getModel().getValue("changereason"));
    }

    @Test
    void savesAndAttachments() {
        // relate_info_new locks the team field; saveandadd then returns save_new_Success.
        BillView view = openNew("relate_info_new");
        assertFalse(view.getEnable("projteam"));
        view.invokeOperation("saveandadd");
        assertEquals("save_new_Success", view.getReturnData());
        // A pending attachment is placed in the page cache under TampAttCache plus the page id,
        // before save_donothing stores it.
        view.getPageCache().put("TampAttCache" + view.getPageId(), "{\"p\":[{\"name\":\"a\"}]}");
        view.invokeOperation("save_donothing");
        assertEquals("new_success", view.getReturnData());
        assertTrue(view.isClosed());
        DynamicObject file = new HRBaseServiceHelper("bos_attachment").queryOne("", new QFilter("name", "=", "a"));
        // The stored attachment must point at the saved role's pk with app id hbpm; the two
        // strings are concatenated so one assertion checks both.
        assertEquals(view.getModel().getDataEntity().getPkValue() + "hbpm", file.getString("pkid") + file.getString("appid"));
    }

    @Test
    void superRoleF7Plugin() {
        // t2 sits under an admin team of classification 1020 and t1 under the setUp parent; roles
        // on t1 have source 2, 1, null and a non-current version.
        Object parent2 = seed("haos_adminorgteam", "otclassify", 1020L).getPkValue();
        String t2 = seed("haos_projteambaseinfo", "parentorg", parent2).getPkValue().toString();
        String t1 = seed("haos_projteambaseinfo", "parentorg", parent).getPkValue().toString();
        Object a = role("A", t1, "2");
        role("B", t1, "1");
        Object c = role("C", t1, null);
        role("D", t1, "2", "iscurrentversion", "0");

        // An existing role gets no superior candidates.
        assertEquals(asList(), f7(open(a), "superroles", -1));
        BillView view = open(null, "source", "new", "projteam", t1);
        // A new role on t1 is offered a and c (source 2 and null, not B's 1, not the non-current
        // D); once it is made non-duty, only a is offered.
        assertEquals(asList(a, c), f7(view, "superroles", -1));
        view.getModel().setValue("isdutypers", false);
        assertEquals(asList(a), f7(view, "superroles", -1));
        view = open(null, "source", "new", "projteam", t2);
        // On t2, isdutypers defaults to true and only a is offered.
        assertEquals(asList(true, asList(a)), asList(value(view, "isdutypers"), f7(view, "superroles", -1)));
    }
}
