/*
 * Admin-org tree list for positions. The constructor configures the org tree model, and a node
 * click filters positions by the org ids that getAllOrgBoIdList returns. List permissions are
 * keyed on adminorg. Changing effectdate refreshes the tree from its root and clicks the root
 * again. Whether child orgs are included comes from the chkincludechild checkbox.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.org.OrgTreeDynEnum;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.org.template.AdminOrgTreeListTemplate;

/**
 * 岗位树列表框架
 */
public class PositionOrgTreeList extends AdminOrgTreeListTemplate {

    public PositionOrgTreeList() {
        super(new OrgTreeModel(OrgTreeDynEnum.ADMIN_STRUCT.getDynEntity(),
                OrgTreeDynEnum.ADMIN_MAIN_ENTITY.getDynEntity(), Boolean.FALSE, Boolean.TRUE, Boolean.FALSE));
    }

    @Override
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent buildTreeListFilterEvent) {
        // Every position whose admin org is in the template's collected id list matches.
        return new QFilter("adminorg.id", "in", getAllOrgBoIdList());
    }

    @Override
    protected String getListPermProKey() {
        return "adminorg";
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        super.propertyChanged(changedArgs);
        String propertyName = changedArgs.getProperty().getName();// 变更的字段
        if ("effectdate".equals(propertyName)) {
            IListView iListView = (IListView) getView();
            ITreeListView adminOrgTreeView = iListView.getTreeListView();
            ITreeModel treeModel = adminOrgTreeView.getTreeModel();
            TreeView treeView = adminOrgTreeView.getTreeView();
            String rootId = adminOrgTreeView.getTreeModel().getRoot().getId();
            // The root node is refreshed, so the tree is reloaded from the top, not just the
            // selected branch.
            TreeNode treeNode = treeModel.refreshNode(rootId);// 全局根节点
            // If refreshNode returns null, the tree view is left untouched.
            if (treeNode != null) {
                treeView.updateNode(treeNode);
                treeView.focusNode(treeNode);
                treeView.treeNodeClick(treeNode.getParentid(), rootId);// 添加这句是为了进行刷新
            }
        }
    }
    
    @Override
    public boolean isInCludeChild() {
        // PositionF7TreeList overrides this to always return true.
        return this.getModel().getDataEntity(true).getBoolean("chkincludechild");
    }
}
