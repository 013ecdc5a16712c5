package kd.hrmp.hbpm.business.service.projectrole;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.utils.PermHelper;
import kd.hrmp.hbpm.business.utils.PrjRolePermUtils;
import kd.hrmp.hbpm.common.constants.ProjectRoleConstants;

/**
 * Rules of project roles: role types, superior roles and access to project teams.
 */
public class ProjectRoleBusiness {
    private static final String ROLE_ENTITY = "hbpm_projectroles";
    private static final String TEAM_ENTITY = "haos_projteambaseinfo";

    /** The enabled role type for heads (ismainhead) or for members; null when there is none. */
    public static DynamicObject getRoleTypeDynByMainHead(Boolean isMainHead) {
        // A null isMainHead counts as false and selects the member type.
        QFilter[] filters = {new QFilter("ismainhead", "=", Boolean.TRUE.equals(isMainHead)), ProjectRoleConstants.Q_FILTER_ENABLE};
        DynamicObject[] types = new HRBaseServiceHelper("hbpm_rolestype").query("id,name,number,ismainhead", filters, "number");
        // When several enabled types match, the one with the lowest number wins.
        return types.length == 0 ? null : types[0];
    }

    /**
     * The superior role of a role in the team: for a head, the duty role of the team's parent team;
     * otherwise the team's own duty role. Only enabled current duty roles count; null without a team or
     * without such a role.
     */
    public static Long getSuperRole(Boolean isMainHead, DynamicObject team) {
        if (team == null) {
            return null;
        }
        // A head reports to the duty role of the parent team, a member to the duty role of its own
        // team.
        long teamId = Boolean.TRUE.equals(isMainHead) ? DynamicObject.toLong(team.getRaw("parentorg")) : team.getLong("id");
        // A team without parentorg gives 0 here, so the head of a top team has no superior.
        if (teamId == 0L) {
            return null;
        }
        QFilter[] filters = {new QFilter("projteam", "=", teamId), new QFilter("isdutypers", "=", "1"),
                ProjectRoleConstants.Q_FILTER_ENABLE, ProjectRoleConstants.FILTER_IS_CURRENT_VERSION};
        DynamicObject duty = new HRBaseServiceHelper(ROLE_ENTITY).queryOne("id", filters);
        return duty == null ? null : duty.getLong("id");
    }

    /** Whether the team passes the user's data rule on teams and its org is among the user's permitted orgs. */
    public static boolean checkPermWithDataAndBU(Object teamId) {
        // An unknown team id is refused outright.
        DynamicObject team = new HRBaseServiceHelper(TEAM_ENTITY).queryOne("id,org", teamId);
        if (team == null) {
            return false;
        }
        long orgId = DynamicObject.toLong(team.getRaw("org"));
        QFilter rule = PrjRolePermUtils.getDataRuleForBdProp("projteam");
        // No data rule means no restriction from it; a team outside the rule is refused before org
        // permissions are read.
        if (rule != null && !rule.test(team)) {
            return false;
        }
        HasPermOrgResult orgs = PermHelper.getHRPermOrg("hbpm_projectrolesdetail");
        // All-org permission grants access without comparing orgs.
        if (orgs.hasAllOrgPerm()) {
            return true;
        }
        for (Object id : orgs.getHasPermOrgs()) {
            // Ids are compared as longs, whatever number type the permission service returns them
            // in.
            if (DynamicObject.toLong(id) == orgId) {
                return true;
            }
        }
        return false;
    }

    private ProjectRoleBusiness() {
    }
}
