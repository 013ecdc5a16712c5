/*
 * Tests the application-scope dialog opened from the template list with the chosen template ids
 * passed as a JSON array. The dialog edits scope rows and exception rows, checks them on OK, and
 * writes them back to each selected template. Setup builds admin orgs `a` (created by business org
 * `bu`), `b` (a child of `a`) and `c` (standalone). Template T1 has scope `a` including
 * subordinates, and T2 has scope `c` without them. With one template the dialog edits that
 * template's scope directly, while with several it first requires a setting mode.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static kd.hrmp.hbpm.TestHost.seed;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.TestHost;

class PositionTplApplicationscopeEditTest {
    /**
     * Used to re-read templates after the dialog saves, so assertions check stored data and not
     * the dialog model.
     */
    private final HRBaseServiceHelper store = new HRBaseServiceHelper("hbpm_positiontpl");
    private long bu, a, b, c, tpl1, tpl2;
    private ListView list;

    /**
     * Casts the primary key to Long, so it only works for entities whose key is a Long.
     */
    static long id(DynamicObject row) {
        return (Long) row.getPkValue();
    }

    private long tpl(String number, long org, boolean sub) {
        Map<String, Object> scope = new HashMap<>();
        scope.put("adminorg", org);
        scope.put("containssubordinate", sub);
        return id(seed("hbpm_positiontpl", "number", number, "applicationscope", singletonList(scope)));
    }

    @BeforeEach
    void setUp() {
        TestHost.reset();
        bu = id(seed("bos_org"));
        a = id(seed("haos_adminorghr", "createorg", bu));
        b = id(seed("haos_adminorghr", "parentorg", a));
        c = id(seed("haos_adminorghr"));
        tpl1 = tpl("T1", a, true);
        tpl2 = tpl("T2", c, false);
        list = TestHost.open(new ListShowParameter(), "hbpm_positiontpllist");
    }

    /**
     * Sets custom params in key/value pairs, then returns the last shown child form, which relies
     * on showForm appending the new form to that list.
     */
    static FormView show(FormView parent, String formId, Object... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        parent.showForm(parameter);
        return parent.getShownForms().get(parent.getShownForms().size() - 1);
    }

    /**
     * Templates are handed over under `positiontplId` as a JSON array, not as a list selection.
     */
    private FormView dialog(Long... ids) {
        return show(list, "hbpm_applicationscope", "positiontplId", new JSONArray(asList((Object[]) ids)));
    }

    /**
     * Returns the referenced org id of each row in stored entry order, so assertions check both
     * content and order.
     */
    private List<Long> orgs(long tpl, String entry, String field) {
        return store.queryOne(tpl).getDynamicObjectCollection(entry).stream().map(r -> r.getLong(field + ".id")).collect(Collectors.toList());
    }

    static List<Long> ids(List<DynamicObject> rows) {
        return rows.stream().map(r -> id(r)).collect(Collectors.toList());
    }

    @Test
    void singleTemplateScopeIsSaved() {
        FormView view = dialog(tpl1);
        // With one template the mode panel is hidden and the existing scope row is loaded.
        assertEquals(false, view.getVisible("flexpanelap"));
        assertEquals(1, view.getModel().getEntryRowCount("applicationscope"));
        view.invokeOperation("exnewentry");
        // `b` is allowed as an exception because it lies under `a`, whose scope includes
        // subordinates.
        view.getModel().setValue("exceptionadminorg", b, 0);
        view.click("btnok");
        assertEquals(singletonList(a), orgs(tpl1, "applicationscope", "adminorg"));
        assertEquals(singletonList(b), orgs(tpl1, "exceptionscope", "exceptionadminorg"));
        // Saving also sets issetscope to "1", returns 1 to the caller, closes the dialog and posts
        // the success message on the parent list.
        assertEquals("1", store.queryOne(tpl1).getString("issetscope"));
        assertEquals(1, view.getReturnData());
        assertTrue(view.isClosed());
        assertTrue(list.getNotifications().contains("success: 保存成功"));
    }

    @Test
    void severalTemplatesNeedAModeAndAppendInModeOne() {
        FormView view = dialog(tpl1, tpl2);
        // With several templates the mode panel is shown and the scope entry starts empty.
        assertEquals(true, view.getVisible("flexpanelap"));
        // Adding rows is refused, with a tip, until a setting mode is chosen.
        assertFalse(view.invokeOperation("newentry").isSuccess());
        assertEquals(asList("tip: 检测到您选中多条数据，请选择设置模式。"), view.getNotifications());
        assertEquals(0, view.getModel().getEntryRowCount("applicationscope"));
        // In mode "1" the new row is appended to each template's existing scope: T1 ends with `a`
        // then `b`, and T2 with `c` then `b`.
        view.getModel().setValue("radiogroupfield", "1");
        view.invokeOperation("newentry");
        view.getModel().setValue("adminorg", b, 0);
        view.click("btnok");
        assertEquals(asList(a, b), orgs(tpl1, "applicationscope", "adminorg"));
        assertEquals(asList(c, b), orgs(tpl2, "applicationscope", "adminorg"));
    }

    @Test
    void okChecksInOrderAndLogsEach() {
        // Seeding this permission item makes the OK permission check apply, so the first click
        // fails until a grant is seeded.
        seed("perm_permitem", "number", "QXX0002");
        FormView view = dialog(tpl1);
        view.invokeOperation("exnewentry");
        // `c` lies outside T1's scope, so the second OK stops at the exception-range check.
        view.getModel().setValue("exceptionadminorg", c, 0);
        view.click("btnok");
        seed("perm_permgrant", "user", TestHost.USER);
        view.click("btnok");
        view.getModel().deleteEntryData("exceptionscope");
        view.getModel().deleteEntryData("applicationscope");
        // With both entries cleared, OK asks for at least one row, and after one empty row is
        // added it reports empty entry data.
        view.click("btnok");
        view.invokeOperation("newentry");
        view.click("btnok");
        assertEquals(asList("error: 您没有“新增“操作的功能权限。", "tip: “例外组织”需在适用组织范围内。", "tip: 请至少添加一行数据。",
                "tip: 分录数据不能为空。"), view.getNotifications());
        // The three tips, with the five-character "tip: " prefix cut, must match the operation-log
        // descriptions in order. The permission error is not logged.
        assertEquals(view.getNotifications().subList(1, 4).stream().map(n -> n.substring(5)).collect(Collectors.toList()),
                asList(new HRBaseServiceHelper("bos_operationlog").query("", null, "id")).stream()
                        .map(r -> r.getString("opdescription")).collect(Collectors.toList()));
    }

    @Test
    void tabsAndPickers() {
        FormView view = dialog(tpl1);
        // The exception add button is shown only on the exception tab, and the scope add button is
        // hidden there.
        assertEquals(false, view.getVisible("exadd"));
        view.selectTab("tabap", "tabpageap1");
        assertEquals(true, view.getVisible("exadd"));
        assertEquals(false, view.getVisible("add"));
        // The scope picker offers only `c`, leaving out `a`, which is already listed, and `b`,
        // which is under it. The exception picker offers only `a` and `b`, the orgs inside the
        // scope.
        assertEquals(singletonList(c), ids(view.openF7("adminorg", 0)));
        assertEquals(asList(a, b), ids(view.openF7("exceptionadminorg", -1)));
        // With an org permission on `bu`, only `a`, the org created by `bu`, is offered.
        seed("perm_orgperm", "user", TestHost.USER, "org", bu);
        assertEquals(singletonList(a), ids(dialog(tpl2).openF7("adminorg", -1)));
    }
}
