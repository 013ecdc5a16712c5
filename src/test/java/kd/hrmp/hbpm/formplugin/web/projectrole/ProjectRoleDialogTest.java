/*
 * Covers the project-role basedata edit form and the disable dialog that is opened from the role
 * tree list. Each test starts from a reset host with two enabled roles, r1 named R1 and an unnamed
 * r2, plus an open hbpm_projectroletreelist view. The disable helper selects rows on that list,
 * shows hbpm_disableinfo and fills in its date. Saving the dialog is then expected to run the
 * list's disabledonothing operation, with the dialog's inputs as option variables, and each role's
 * enable flag is read back from storage.
 */
package kd.hrmp.hbpm.formplugin.web.projectrole;

import static java.util.Arrays.asList;
import static kd.hrmp.hbpm.TestHost.seed;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.*;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.TestHost;

class ProjectRoleDialogTest {
    /**
     * A primary key that is never seeded, so selecting it stands for a role that no longer exists.
     */
    static final long GONE = 1001000000009999L;
    Object r1, r2;
    ListView list;

    @BeforeEach
    void setUp() {
        TestHost.reset();
        r1 = seed("hbpm_projectroles", "name", "R1", "enable", "1").getPkValue();
        r2 = seed("hbpm_projectroles", "enable", "1").getPkValue();
        list = TestHost.open(new ListShowParameter(), "hbpm_projectroletreelist");
    }

    @Test
    void basedataEditPassesPkAndCaptions() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(r1);
        FormView view = TestHost.open(parameter, "hbpm_projectrolebasedata");
        // The pk must be passed on as currentObjectPKId along with a fixed entity-type id, and the
        // caption must end with the role's name.
        assertEquals(asList(r1, "20210", "关联关系-R1"), asList(parameter.getCustomParam("currentObjectPKId"),
                parameter.getCustomParam("hbss_entitytype_id"), view.describe().get("caption")));
        view.openF7("parent", -1);
        assertEquals("协作角色", view.getLastF7Event().getFormShowParameter().getCaption());
        // A parameter without a pk must get neither custom param.
        parameter = new BillShowParameter();
        TestHost.open(parameter, "hbpm_projectrolebasedata");
        assertFalse(parameter.getCustomParams().containsKey("currentObjectPKId") || parameter.getCustomParams().containsKey("hbss_entitytype_id"));
    }

    /**
     * Rows must be selected before showForm so the dialog sees them, and the newest shown form is
     * taken because one test calls this twice on the same list. The fixed date is what the detail
     * form later shows as disabledate.
     */
    FormView disable(Object... selected) {
        list.select(selected);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbpm_disableinfo");
        list.showForm(parameter);
        FormView view = list.getShownForms().get(list.getShownForms().size() - 1);
        view.getModel().setValue("bsed", "2024-05-06");
        return view;
    }

    /**
     * Reads the stored flag, not the list row, so the value reflects what the disable operation
     * actually wrote: "1" when enabled, "0" after a disable.
     */
    static String enable(Object pk) {
        return new HRBaseServiceHelper("hbpm_projectroles").queryOne(pk).getString("enable");
    }

    @Test
    void disableHandsInputToParentAndRunsItsDisable() {
        FormView view = disable(r1, r2);
        Object reason = seed("hbss_changereason").getPkValue();
        view.getModel().setValue("changereason", reason);
        view.getModel().setValue("changedesc", "why");
        view.invokeOperation("save");
        Map<?, ?> back = (Map<?, ?>) view.getReturnData();
        OperateOption option = list.getInvokedOption("disabledonothing");
        // The reason comes back to the parent as a pk but reaches the operation option as a
        // string; "00" is enable(r1) + enable(r2) concatenated, meaning both roles were disabled.
        assertEquals(asList(reason, reason.toString(), back.get("bsed").toString(), "1030", "00"),
                asList(back.get("changereason"), option.getVariableValue("changereason"), option.getVariableValue("bsed"),
                        option.getVariableValue("changetype"), enable(r1) + enable(r2)));
        assertTrue(option.getVariableValue("changedesc").contains("\"why\"") && view.isClosed());
        // The dialog only collects input, so its own record must never be stored.
        assertFalse(new HRBaseServiceHelper("hbpm_disableinfo").isExists(new QFilter[0]));
        assertEquals("2024-05-06", ProjectRoleFormEditPluginTest.value(ProjectRoleFormEditPluginTest.open(r1), "disabledate"));
    }

    @Test
    void disableWithABlankDateRunsWithAnEmptyDate() {
        FormView view = disable(r1);
        // A cleared date must still run the disable, with bsed passed as an empty string.
        view.getModel().setValue("bsed", null);
        view.invokeOperation("save");
        assertEquals(asList("", "0"), asList(list.getInvokedOption("disabledonothing").getVariableValue("bsed"), enable(r1)));
    }

    @Test
    void disablePartlyShowsResultAndClosesNoneStaysOpen() {
        // A selection mixing a real role with GONE still disables r1, reports a "result: "
        // notification and closes the dialog; a selection of GONE alone gives one notification and
        // leaves the dialog open.
        FormView view = disable(r1, GONE);
        view.invokeOperation("save");
        assertEquals("0", enable(r1));
        assertTrue(view.getNotifications().get(0).startsWith("result: ") && view.isClosed());
        view = disable(GONE);
        view.invokeOperation("save");
        assertEquals(1, view.getNotifications().size());
        assertFalse(view.isClosed());
    }
}
