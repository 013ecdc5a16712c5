// Stand-in for the HR platform layer (kd.hr.hbp): tree list of admin orgs.
package kd.hr.hbp.formplugin.web.org.template;

import kd.hr.hbp.common.util.org.model.OrgTreeModel;

public class AdminOrgTreeListTemplate extends OrgTreeListTemplate {
    public AdminOrgTreeListTemplate(OrgTreeModel orgTreeModel) {
        super(orgTreeModel);
    }
}
