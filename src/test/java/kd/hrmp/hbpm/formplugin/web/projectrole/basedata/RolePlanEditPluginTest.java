/*
 * Covers the role-plan edit form: the role picker that appends chosen library roles to the role
 * entry, the confirmation when another default plan exists, and keeping a single main-head row.
 * setUp resets the host and opens a new hbpm_roleplan bill, whose model the tests change directly.
 */
package kd.hrmp.hbpm.formplugin.web.projectrole.basedata;

import static java.util.Arrays.asList;
import static kd.hrmp.hbpm.TestHost.seed;
import static org.junit.jupiter.api.Assertions.*;

import java.util.stream.Collectors;

import org.junit.jupiter.api.*;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.*;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hrmp.hbpm.TestHost;

class RolePlanEditPluginTest {
    FormView view;
    IDataModel model;

    @BeforeEach
    void setUp() {
        TestHost.reset();
        view = TestHost.open(new BillShowParameter(), "hbpm_roleplan");
        model = view.getModel();
    }

    /**
     * A role-library record with the given org-team classification and enable flag; only its pk is
     * returned.
     */
    static Object role(long otclassify, String enable) {
        return seed("hbpm_rolelibrary", "otclassify", otclassify, "enable", enable).getPkValue();
    }

    @Test
    void pickedRolesAppended() {
        assertEquals(0, model.getEntryRowCount("roleentryentity"));
        Object a = role(1020L, "1");
        Object b = role(1020L, "1");
        role(1010L, "1");
        role(1020L, "0");
        // A blank row exists before picking, so the picked roles must be appended after it, not
        // fill it.
        model.createNewEntryRow("roleentryentity");
        view.invokeOperation("donothing");
        ListView picker = (ListView) view.getShownForms().get(0);
        ListShowParameter parameter = (ListShowParameter) picker.getFormShowParameter();
        // The picker must be a modal multi-select lookup list.
        assertTrue(parameter.isLookUp() && parameter.isMultiSelect() && parameter.getOpenStyle().getShowType() == ShowType.Modal);
        // Only enabled roles of classification 1020 are offered, in seed order: a, then b.
        assertEquals(asList(a, b), picker.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // Selected as b then a, so the expected entry order shows that selection order is kept.
        picker.select(b, a);
        picker.returnDataToParent(picker.getSelectedRows());
        picker.close();
        // getRaw reads the stored pk, so the entry reads [null, b, a]: the blank row followed by
        // the picks.
        assertEquals("[null, " + b + ", " + a + "]", model.getEntryEntity("roleentryentity").stream().map(r -> r.getRaw("role")).collect(Collectors.toList()).toString());
    }

    @Test
    void defaultPlanAndMainHead() {
        // A disabled default plan must not trigger the confirmation.
        seed("hbpm_roleplan", "isdefaultplan", true, "otclassify", 1020L, "enable", "0");
        model.setValue("isdefaultplan", true);
        assertNull(view.getConfirmMessage());
        model.setValue("isdefaultplan", false);
        seed("hbpm_roleplan", "name", "P1", "isdefaultplan", true, "otclassify", 1020L, "enable", "1");
        model.setValue("isdefaultplan", true);
        // An enabled default plan named P1 does trigger it, and cancelling puts isdefaultplan back
        // to false.
        assertEquals("目前已存在默认方案“P1”，是否把它设置为非默认方案？", view.getConfirmMessage());
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(false, model.getValue("isdefaultplan"));

        model.batchCreateNewEntryRow("roleentryentity", 2);
        // Marking row 1 as main head clears row 0, and the values are read back as the strings "0"
        // and "1".
        model.setValue("ismainhead", true, 0);
        model.setValue("ismainhead", true, 1);
        assertEquals(asList("0", "1"), asList(model.getValue("ismainhead", 0), model.getValue("ismainhead", 1)));
    }
}
