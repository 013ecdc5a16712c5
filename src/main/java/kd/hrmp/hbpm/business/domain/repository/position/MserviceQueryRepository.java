package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * Queries answered by the services of other HR applications.
 */
public class MserviceQueryRepository {
    private static final MserviceQueryRepository INSTANCE = new MserviceQueryRepository();

    private MserviceQueryRepository() {
    }

    public static MserviceQueryRepository getInstance() {
        return INSTANCE;
    }

    /**
     * A map {"orgId": id} for each admin org and each of its subordinates in effect on the date; empty
     * for no orgs.
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Long>> queryAllSubOrg(Collection<Long> orgIds, Date date) {
        // No orgs returns an empty list and makes no service call.
        if (orgIds == null || orgIds.isEmpty()) {
            return new ArrayList<>();
        }
        // The ids are passed as a new ArrayList whatever Collection the caller gives. The cast is
        // unchecked, so a result of another shape fails only where its elements are read.
        return (List<Map<String, Long>>) HRMServiceHelper.invokeHRMPService("haos", "IHAOSAdminOrgService",
                "queryAllSubOrg", new Object[]{new ArrayList<>(orgIds), date});
    }
}
