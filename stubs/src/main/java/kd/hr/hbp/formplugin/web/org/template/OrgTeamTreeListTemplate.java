// Stand-in for the HR platform layer (kd.hr.hbp): tree list of org teams.
package kd.hr.hbp.formplugin.web.org.template;

import kd.hr.hbp.common.util.org.model.OrgTreeModel;

public class OrgTeamTreeListTemplate extends OrgTreeListTemplate {
    public OrgTeamTreeListTemplate(OrgTreeModel orgTreeModel) {
        super(orgTreeModel);
    }
}
