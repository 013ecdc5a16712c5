// Stand-in for the HR platform layer (kd.hr.hbp): the entities org trees are built from.
package kd.hr.hbp.common.constants.org;

public enum OrgTreeDynEnum {
    ADMIN_STRUCT("haos_adminorgstruct"), ADMIN_MAIN_ENTITY("haos_adminorghr"),
    ORG_TEAM_STRUCT("haos_orgteamstruct"), ORG_TEAM_MAIN("haos_adminorgteam");

    private final String dynEntity;

    OrgTreeDynEnum(String dynEntity) {
        this.dynEntity = dynEntity;
    }

    public String getDynEntity() {
        return dynEntity;
    }
}
