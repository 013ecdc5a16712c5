/*
 * Tests the template parameter console. Setting its org field opens the parameter page as a child
 * form whose model holds the org scope and exception scope as JSON strings. Setup gives business
 * org `bu` the admin orgs `a` and `b` (`b` under `a`, on child business org `bu2`), places `c` on
 * an unrelated business org, and ties template 1 to `bu` and template 2 to the unrelated org.
 * Saving from the console validates the page and copies the modifiable-field setting onto the
 * templates of the orgs in scope. The org-range dialog reads and writes the page's JSON strings
 * directly.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import static kd.hrmp.hbpm.TestHost.seed;
import static kd.hrmp.hbpm.formplugin.web.position.PositionTplApplicationscopeEditTest.id;
import static kd.hrmp.hbpm.formplugin.web.position.PositionTplApplicationscopeEditTest.ids;
import static kd.hrmp.hbpm.formplugin.web.position.PositionTplApplicationscopeEditTest.show;
import static org.junit.jupiter.api.Assertions.*;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.TestHost;

class PositionTplParameterConcoleEditTest {
    private static final HRBaseServiceHelper STORE = new HRBaseServiceHelper("hbpm_positiontpl");
    private long a, b, c, f1, tpl1, tpl2;
    private FormView console, page;
    private IDataModel param;

    @BeforeEach
    void setUp() {
        TestHost.reset();
        long bu = id(seed("bos_org"));
        long bu2 = id(seed("bos_org", "parent", bu));
        long other = id(seed("bos_org"));
        a = id(seed("haos_adminorghr", "org", bu));
        b = id(seed("haos_adminorghr", "parentorg", a, "org", bu2));
        c = id(seed("haos_adminorghr", "org", other));
        f1 = id(seed("hbpm_positiontplfield"));
        tpl1 = id(seed("hbpm_positiontpl", "org", bu));
        tpl2 = id(seed("hbpm_positiontpl", "org", other));
        // Setting orgfield is what opens the parameter page, so `page` can only be read after it.
        console = TestHost.open(new FormShowParameter(), "hbpm_positiontplparamconsole");
        console.getModel().setValue("orgfield", bu);
        page = console.getShownForms().get(0);
        param = page.getModel();
        param.setValue("openpositiontpl", true);
        param.setValue("radiogroupfield", "2");
        param.setValue("orgrange", org(true));
        param.setValue("exceptionrange", ex());
    }

    /**
     * Tests compare these strings to model values character for character, so key order and
     * spacing must match what the dialog writes back.
     */
    private String ex() {
        return "[{\"exceptionadminorg.id\":" + b + ",\"exceptionsubordinate\":false}]";
    }

    private String org(boolean sub) {
        return "[{\"adminorg.id\":" + a + ",\"containssubordinate\":" + sub + "}]";
    }

    /**
     * Reads the raw base-data ids of the multi-select field range and converts each to long.
     */
    private List<Long> range(long tpl) {
        return STORE.queryOne(tpl).getDynamicObjectCollection("modifyfieldrange")
                .stream().map(r -> DynamicObject.toLong(r.getRaw("fbasedataid"))).collect(Collectors.toList());
    }

    @Test
    void saveSyncsFieldRangeToTheOrgsTemplates() {
        param.setValue("positiontplismodify", true);
        param.setValue("modifyfieldrangecontrol", singletonList(f1));
        console.itemClick("toolbarap", "save");
        assertEquals(emptyList(), console.getNotifications());
        // Template 1 belongs to `bu` and takes the field range and ismodify flag. Template 2
        // belongs to the other org and stays untouched.
        assertEquals(singletonList(f1), range(tpl1));
        assertEquals(true, STORE.queryOne(tpl1).getBoolean("ismodify"));
        assertEquals(emptyList(), range(tpl2));
    }

    @Test
    void badParametersCancelTheSave() {
        // Each save fails a different check in turn: an empty org range, then exception `b`
        // outside a scope without subordinates, then ismodify set with no field range.
        param.setValue("orgrange", "[]");
        console.itemClick("toolbarap", "save");
        param.setValue("orgrange", org(false));
        console.itemClick("toolbarap", "save");
        param.setValue("orgrange", org(true));
        param.setValue("positiontplismodify", true);
        console.itemClick("toolbarap", "save");
        assertEquals(asList("error: 请至少添加一行“必须通过模板创建的行政组织范围”数据。",
                "tip: 例外组织需在“必须通过模板创建的行政组织范围”内。", "tip: 请按要求填写“可修改的字段范围”。"),
                console.getNotifications());
        // None of the failed saves reached the templates.
        assertFalse(STORE.queryOne(tpl1).getBoolean("ismodify"));
    }

    @Test
    void orgRangeDialogEditsTheParentsRanges() {
        FormView dialog = show(page, "hbpm_positiontplorgrange");
        // Opening the dialog does not change the page, and the dialog's exception row is loaded
        // from the page's JSON.
        assertEquals(org(true), param.getValue("orgrange"));
        assertEquals(b, dialog.getModel().getEntryRowEntity("entryentity1", 0).getLong("exceptionadminorg.id"));
        // Editing a dialog row rewrites the page's orgrange at once.
        dialog.getModel().setValue("containssubordinate", false, 0);
        assertEquals(org(false), param.getValue("orgrange"));
        param.setValue("orgrange", "[]");
        param.setValue("exceptionrange", "[]");
        // After the page values are cleared, this toolbar item writes the dialog's current rows
        // back to both page fields.
        dialog.itemClick("advcontoolbarap", "advconbaritemap11");
        assertEquals(org(false), param.getValue("orgrange"));
        assertEquals(ex(), param.getValue("exceptionrange"));
        dialog.selectTab("tabap", "tabpageap1");
        assertEquals(true, dialog.getVisible("advconbaritemap2"));
        assertEquals(false, dialog.getVisible("advconbaritemap1"));
    }

    @Test
    void exceptionOrgIdsThatJsonReadsAsIntegers() {
        seed("haos_adminorghr", "id", 7L, "parentorg", a);
        // fastjson reads a small id such as 7 as an Integer. The dialog must still load it as long
        // 7, and the save must pass the exception check.
        param.setValue("exceptionrange", "[{\"exceptionadminorg.id\":7,\"exceptionsubordinate\":false}]");
        FormView dialog = show(page, "hbpm_positiontplorgrange");
        assertEquals(7L, dialog.getModel().getEntryRowEntity("entryentity1", 0).getLong("exceptionadminorg.id"));
        console.itemClick("toolbarap", "save");
        assertEquals(emptyList(), console.getNotifications());
    }

    @Test
    void orgRangePickersStayUnderTheConsoleOrg() {
        FormView dialog = show(page, "hbpm_positiontplorgrange");
        // Both pickers offer only the admin orgs under the console's business org `bu`, which are
        // `a` and `b`.
        assertEquals(asList(a, b), ids(dialog.openF7("adminorg", 0)));
        assertEquals(asList(a, b), ids(dialog.openF7("exceptionadminorg", 0)));
        dialog.getModel().setValue("containssubordinate", false, 0);
        int row = dialog.getModel().createNewEntryRow("entryentity");
        dialog.getModel().setValue("adminorg", c, row);
        // With subordinates off and `c` added as a scope row, the exception picker offers only
        // `a`. `b` is no longer covered, and `c` is outside the console org.
        assertEquals(singletonList(a), ids(dialog.openF7("exceptionadminorg", 0)));
    }
}
