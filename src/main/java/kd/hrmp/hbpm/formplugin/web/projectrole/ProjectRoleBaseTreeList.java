/*
 * Tree-list template for project role lists whose tree shows only the project org-team
 * classification. Clicking a node filters rows to those whose projteam id is among the org ids the
 * template collects. The list permission is keyed on projteam.
 */
package kd.hrmp.hbpm.formplugin.web.projectrole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.org.TreeTemplateConstants;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.org.template.OrgTeamTreeListTemplate;

public class ProjectRoleBaseTreeList extends OrgTeamTreeListTemplate {
    public ProjectRoleBaseTreeList(OrgTreeModel orgTreeModel) {
        super(orgTreeModel);
    }
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent buildTreeListFilterEvent) {
        // The ids come from the template, so whether child nodes are included depends on how the
        // template gathers them.
        return new QFilter("projteam.id", "in", this.getAllOrgBoIdList());
    }
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
    }
    public boolean isInCludeChild() {
        // Reads the include-children checkbox from the list model.
        return this.getModel().getDataEntity(true).getBoolean("chkincludechild");
    }

    protected String getListPermProKey() {
        return "projteam";
    }
    public List<Long> getOTTreeFocus() {
        List<Long> list = new ArrayList<>(16);
        list.add(TreeTemplateConstants.OT_CLASS_PRO);
        return list;
    }
    protected List<Long> getOrgTreeListClassify() {
        return Collections.singletonList(TreeTemplateConstants.OT_CLASS_PRO);
    }
}
