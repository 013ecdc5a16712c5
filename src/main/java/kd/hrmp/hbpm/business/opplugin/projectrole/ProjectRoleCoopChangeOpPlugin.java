package kd.hrmp.hbpm.business.opplugin.projectrole;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.domain.repository.position.ReportingrelationQueryRepository;

/**
 * Save of a cooperation change (save_coop_change): the role's coordination rows become its current
 * reporting relations. A row that holds a relation (reportingrelboid) changes it, a new row adds one,
 * and a relation no row holds any more ends on the change's date.
 */
public class ProjectRoleCoopChangeOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        HRBaseServiceHelper relations = new HRBaseServiceHelper("hbpm_reportingrelation");
        for (DynamicObject role : e.getDataEntities()) {
            // Relation id to relation. Rows remove the ones they hold, and what is left afterwards
            // is ended.
            Map<Long, DynamicObject> current = new HashMap<>();
            for (DynamicObject relation : ReportingrelationQueryRepository.getInstance()
                    .queryNonAdministrativeRelationByDutyRoleIds4Page(Collections.singletonList(role.getLong("id")))) {
                current.put(relation.getLong("id"), relation);
            }
            // Found or made once per role before the rows, so every new relation of the role
            // shares it.
            DynamicObject reportingRole = reportingRole(role);
            for (DynamicObject row : role.getDynamicObjectCollection("entryentity")) {
                // reportingrelboid is matched against relation ids. A value that holds no current
                // relation, or one a previous row already took, makes a new relation.
                DynamicObject relation = current.remove(row.getLong("reportingrelboid"));
                if (relation == null) {
                    relation = relations.generateEmptyDynamicObject();
                    relation.set("role", reportingRole);
                    relation.set("iscurrentversion", "1");
                }
                relation.set("reportingtype", row.get("reportcoreltype"));
                relation.set("parent", row.get("parent"));
                // Each saved relation starts on its row's effectdate.
                relation.set("bsed", row.get("effectdate"));
                relations.saveOne(relation);
            }
            for (DynamicObject removed : current.values()) {
                // An ended relation stops being current and ends on the role's bsed.
                removed.set("iscurrentversion", "0");
                removed.set("bsled", role.get("bsed"));
                relations.saveOne(removed);
            }
        }
    }

    /** The reporting role that stands for the project role, made on its first relation. */
    private static DynamicObject reportingRole(DynamicObject role) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_reportingrole");
        // The reporting role is found by position equal to the project role's id.
        DynamicObject reportingRole = helper.queryOne("", new QFilter("position", "=", role.getLong("id")));
        if (reportingRole == null) {
            reportingRole = helper.generateEmptyDynamicObject();
            reportingRole.set("name", role.get("name"));
            reportingRole.set("position", role.getLong("id"));
            // Saved before any relation that refers to it.
            helper.saveOne(reportingRole);
        }
        return reportingRole;
    }
}
