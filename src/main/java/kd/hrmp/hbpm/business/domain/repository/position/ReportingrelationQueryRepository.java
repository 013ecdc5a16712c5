package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reporting relations of duty roles (hbpm_reportingrelation).
 */
public class ReportingrelationQueryRepository {
    /** The administrative reporting type. */
    public static final long ADMINISTRATIVE_TYPE = 1010L;
    private static final ReportingrelationQueryRepository INSTANCE = new ReportingrelationQueryRepository();
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_reportingrelation");

    private ReportingrelationQueryRepository() {
    }

    public static ReportingrelationQueryRepository getInstance() {
        return INSTANCE;
    }

    /** The current relations of these roles whose type is not the administrative one, by id. */
    public DynamicObject[] queryNonAdministrativeRelationByDutyRoleIds4Page(Collection<Long> roleIds) {
        // The ids are matched against the position behind each relation's role. The save of a
        // cooperation change passes the project role id, which its reporting role holds as
        // position.
        QFilter[] filters = {new QFilter("role.position.id", "in", roleIds),
                new QFilter("reportingtype", "!=", ADMINISTRATIVE_TYPE), new QFilter("iscurrentversion", "=", "1")};
        // Sorted by id, and only current versions are returned.
        return helper.query("id,boid,role,reportingtype,parent,bsed,bsled", filters, "id");
    }
}
