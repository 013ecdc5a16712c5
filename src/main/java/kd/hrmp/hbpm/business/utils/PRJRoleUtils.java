package kd.hrmp.hbpm.business.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.common.constants.ProjectRoleConstants;

/**
 * Checks and filters on project roles.
 */
public class PRJRoleUtils {
    private static final String ROLE_ENTITY = "hbpm_projectroles";

    /** Whether the project role exists and is enabled. */
    public static boolean checkIsEnable(Long roleId) {
        // A null id is false without a query.
        return roleId != null && new HRBaseServiceHelper(ROLE_ENTITY)
                .isExists(new QFilter[]{new QFilter("id", "=", roleId), ProjectRoleConstants.Q_FILTER_ENABLE});
    }

    /** Whether every one of the roles is enabled, so that all may be disabled; false for none. */
    public static boolean checkCanDisable(Collection<Long> roleIds) {
        if (roleIds == null || roleIds.isEmpty()) {
            return false;
        }
        // Duplicates are dropped before counting: ids [5, 5] with role 5 enabled give 1 found
        // against 1 asked, and pass.
        Set<Long> ids = new HashSet<>(roleIds);
        DynamicObject[] enabled = new HRBaseServiceHelper(ROLE_ENTITY).query("id",
                new QFilter[]{new QFilter("id", "in", ids), ProjectRoleConstants.Q_FILTER_ENABLE});
        // A disabled or unknown id leaves fewer rows than ids, which fails the whole set.
        return enabled.length == ids.size();
    }

    /**
     * Rows of the entity whose field holds the team's org-team type (otclassify), or the default type
     * without a team.
     */
    public static QFilter getOrgTeamTypeFilter(DynamicObject team, String entityNum, String field, Long defaultType) {
        // Without a team the default type is used as given.
        return new QFilter(field, "=", team == null ? defaultType : team.getLong("otclassify"));
    }

    /** Project teams that belong to one of the current user's permitted orgs for the entity of the app. */
    public static QFilter getProRoleCoopOrgPermFilter(String appId, String entityNum, String field) {
        HasPermOrgResult orgs = PermHelper.getHRPermOrg(appId, entityNum);
        if (orgs.hasAllOrgPerm()) {
            // An always-true filter, so all-org permission adds no restriction.
            return new QFilter("1", "=", 1);
        }
        List<Long> orgIds = orgs.getHasPermOrgs();
        return new QFilter("org", "in", orgIds);
    }

    private PRJRoleUtils() {
    }
}
