/*
 * Narrows the lookup list behind the superroles field of the project role form. Registration
 * attaches this plugin to that control. Before the list opens, it excludes the role being edited,
 * keeps only current versions and drops roles of the admin source type. When the role has a
 * project team, the otclassify of that team's parent organisation, together with the isdutypers
 * flag, decides whether only project-source roles are offered.
 */
package kd.hrmp.hbpm.formplugin.web.projectrole;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbpm.common.constants.ProjectRoleConstants;

/**
 * @description: 项目角色上级角色F7过滤插件
 */
public class ProjectRoleFormEditF7Plugin extends HRDataBaseEdit implements BeforeF7SelectListener, ProjectRoleConstants {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = this.getView().getControl("superroles");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        // The event can arrive without a property, and then no filter is added.
        if (property == null) {
            return;
        }

        String propertyName = property.getName();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        if ("superroles".equals(propertyName)) {

            // Filters added to this list are applied to the lookup that is about to open.
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            //去掉当前选中角色
            Long projectRoleId = (Long)this.getView().getModel().getDataEntity(true).getPkValue();
            // The role's own primary key is excluded so it cannot be chosen as its own superior.
            qFilters.add(new QFilter("id", QCP.not_in, projectRoleId));
            qFilters.add(FILTER_IS_CURRENT_VERSION);
            //排除系统角色(管理员)
            qFilters.add(new QFilter("rolesourcetype", QCP.not_equals, ROLE_SOURCE_ADMIN));
            DynamicObject project = (DynamicObject) this.getModel().getDataEntity().get("projteam");
            // Without a project team, only the three filters above apply.
            if (project == null) {
                return;
            }
            long parentId = project.getLong("parentorg.id");
            HRBaseServiceHelper adminOrgTeamHelper = new HRBaseServiceHelper("haos_adminorgteam");
            QFilter idFilter = new QFilter("id", QCP.equals, parentId);
            // Only the otclassify field of the parent organisation record is loaded.
            DynamicObject orgTeam = adminOrgTeamHelper.queryOriginalOne("otclassify", new QFilter[]{idFilter});
            boolean isDuty = this.getView().getModel().getDataEntity().getBoolean("isdutypers");
            // Worked cases: otclassify 1010 with isdutypers false, or 1020 whatever the flag,
            // limits the list to project-source roles; 1010 with the flag set, or any other value,
            // adds no source filter.
            if (1010L == orgTeam.getLong("otclassify") && !isDuty) {
                qFilters.add(new QFilter("rolesourcetype", QCP.equals, ROLE_SOURCE_PROJECT));
            } else if (1020L == orgTeam.getLong("otclassify")) {
                qFilters.add(new QFilter("rolesourcetype", QCP.equals, ROLE_SOURCE_PROJECT));
            }

        }
    }
}
