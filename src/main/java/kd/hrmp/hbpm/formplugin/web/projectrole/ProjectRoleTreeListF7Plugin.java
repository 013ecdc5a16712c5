/*
 * Configures the lookup (F7) variant of the project-role tree list on an org-team tree model.
 * Before the list columns are created, it writes effective-date settings into the list show
 * parameters. It also maps one permission property to the field used for custom permission
 * filtering.
 */
package kd.hrmp.hbpm.formplugin.web.projectrole;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.common.constants.org.OrgTreeDynEnum;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;

/**
 * @Description 单据页面的项目组树TreeList F7插件
 */
public class ProjectRoleTreeListF7Plugin extends ProjectRoleBaseTreeList {

    public ProjectRoleTreeListF7Plugin() {
        super(new OrgTreeModel(OrgTreeDynEnum.ORG_TEAM_STRUCT.getDynEntity(),
                OrgTreeDynEnum.ORG_TEAM_MAIN.getDynEntity(), Boolean.FALSE, Boolean.TRUE, Boolean.FALSE));
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        listShowParameter.setCustomParam("isShowEffDateControl", Boolean.TRUE);
        listShowParameter.setCustomParam("selData", Boolean.FALSE);
        listShowParameter.setCustomParam("effDateFieldType", "effDate");
        // Setting effectdate to null clears any date already held in the parameters.
        listShowParameter.setCustomParam("effectdate", null);
    }

    protected String getFilterContainerCustomPermProp(String prop) {
        Map<String, String> customPermPropMap = new HashMap<>(4);
        customPermPropMap.put("projteam.belongadminorg", "projteam");
        // Any property other than "projteam.belongadminorg" yields null.
        return customPermPropMap.get(prop);
    }

}
