// Stand-in for the HR platform layer (kd.hr.hbp): which entities an org tree is built from.
package kd.hr.hbp.common.util.org.model;

public class OrgTreeModel {
    private final String structEntity;
    private final String mainEntity;

    public OrgTreeModel(String structEntity, String mainEntity, Boolean showDisabled, Boolean lazyLoad, Boolean showVirtual) {
        this.structEntity = structEntity;
        this.mainEntity = mainEntity;
    }

    public String getStructEntity() {
        return structEntity;
    }

    public String getMainEntity() {
        return mainEntity;
    }
}
