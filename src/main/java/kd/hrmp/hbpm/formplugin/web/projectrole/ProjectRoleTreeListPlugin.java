/*
 * Filters a project-role tree list in two steps. It first applies the inherited tree filter. For
 * users without permission on every organization, it then also restricts the rows to the project
 * teams they are authorized for.
 */
package kd.hrmp.hbpm.formplugin.web.projectrole;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.org.OrgTreeDynEnum;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;

/**
 * @Description 项目角色树列表插件
 */
public class ProjectRoleTreeListPlugin extends ProjectRoleBaseTreeList {

    public ProjectRoleTreeListPlugin() {
        super(new OrgTreeModel(OrgTreeDynEnum.ORG_TEAM_STRUCT.getDynEntity(),
                OrgTreeDynEnum.ORG_TEAM_MAIN.getDynEntity(), Boolean.FALSE, Boolean.TRUE, Boolean.FALSE));
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {

        super.setFilter(setFilterEvent);

        // 设置数据权限后，项目角色数据也需要根据对应的项目组授权范围过滤
        if (!getPermOrgResult().isHasAllOrgPerm()) {
            List<QFilter> list = new ArrayList<>(1);
            // This single inherited permission filter replaces the bill list's data-permission
            // filters. With full organization permission, nothing is set.
            list.add(getListPermFilter());
            ((BillList) this.getView().getControl("billlistap")).setDataPermQFilters(list);
        }
    }

}
