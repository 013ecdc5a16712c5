package kd.hrmp.hbpm.business.opplugin.projectrole;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.common.constants.ProjectRoleConstants;

/**
 * Save of the import by role plan (btnsave): one enabled project role of the team for each row, with
 * the row's name, number, role type and duty flag and the header's team, org and dates.
 */
public class ImportRolePlanSaveOpPlugin extends AbstractOperationServicePlugIn implements ProjectRoleConstants {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Roles are saved inside the operation's transaction, so they are written together with
        // the import's save.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_projectroles");
        for (DynamicObject plan : e.getDataEntities()) {
            for (DynamicObject row : plan.getDynamicObjectCollection("entryentity")) {
                // Every row makes a new role. Nothing here checks for an existing role with the
                // same number.
                DynamicObject role = helper.generateEmptyDynamicObject();
                role.set("name", row.get("planname"));
                role.set("number", row.get("plannumber"));
                role.set("rolestype", row.get("rolestype"));
                role.set("isdutypers", row.get("isdutypers"));
                role.set("projteam", plan.get("projteam"));
                // The org comes from the header's team, not from the row.
                role.set("org", plan.get("projteam.org"));
                role.set("design", plan.get("design"));
                role.set("bsed", plan.get("bsed"));
                // Each new role starts enabled and as the current version.
                role.set("enable", "1");
                role.set("iscurrentversion", "1");
                role.set("rolesourcetype", ROLE_SOURCE_PROJECT);
                helper.saveOne(role);
            }
        }
    }
}
