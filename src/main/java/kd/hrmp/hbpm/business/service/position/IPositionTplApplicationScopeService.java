package kd.hrmp.hbpm.business.service.position;

import java.util.List;

/**
 * The application scope of position templates.
 */
public interface IPositionTplApplicationScopeService {
    /** The HR org and all its subordinate orgs. */
    List<Long> getSubOrgId(Long orgId);
}
