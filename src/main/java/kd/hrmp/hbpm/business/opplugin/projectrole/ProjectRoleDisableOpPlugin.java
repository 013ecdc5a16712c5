package kd.hrmp.hbpm.business.opplugin.projectrole;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Disable of project roles (disabledonothing): the date typed in the disable dialog, handed in the
 * option's bsed as milliseconds, becomes each role's bsed, which the detail page shows as its disable date.
 */
public class ProjectRoleDisableOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String bsed = getOption().getVariableValue("bsed");
        // Without a date from the dialog the roles keep the bsed they have.
        if (HRStringUtils.isEmpty(bsed)) {
            return;
        }
        for (DynamicObject role : e.getDataEntities()) {
            // The option holds epoch milliseconds; text that is not a number makes parseLong throw
            // and ends the operation.
            role.set("bsed", new Date(Long.parseLong(bsed)));
        }
    }
}
