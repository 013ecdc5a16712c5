/*
 * Shows position templates in a list with a tree of template types beside it. loadAllTreeNodes
 * builds a root node with id "1" plus one child per type read from PositionTplTypeRepository, and
 * both initializeTree and refreshNode install that tree in the tree model. Selecting a type node
 * narrows the list through buildTreeListFilter to templates whose posttpltype equals the node id,
 * while the root adds no filter. After a successful enable, disable, delete or refresh operation
 * the tree is rebuilt, so the type nodes follow the stored data.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.domain.repository.position.PositionTplTypeRepository;

public class PositionTplList extends StandardTreeListPlugin {
    /**
     * Id of the synthetic root node; buildTreeListFilter and refreshNode compare node ids against
     * it to tell the root from a type node.
     */
    private static final String ROOT_ID = "1";

    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        if(filterContainer != null) {
            filterContainer.setBillFormId("hbpm_positiontpl");//设置高级筛选与QFilter相关联的主实体
        }
    }

    @Override
    public void registerListener(EventObject e) {
        Search search = this.getView().getControl("searchap");
        if (null != search) {
            search.addEnterListener(this);
        }
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent evt) {
        super.buildTreeListFilter(evt);
        // The node id is parsed as a long before the root check, so every node id, including "1",
        // must be numeric text. For a type node with id "1024" the filter becomes posttpltype =
        // 1024.
        Long funcTypeId = Long.parseLong((String)evt.getNodeId());
        if (ROOT_ID.equals(evt.getNodeId())) {
            return;
        }
        QFilter filter = new QFilter("posttpltype", "=", funcTypeId);
        evt.addQFilter(filter);
        // Type nodes get the filter and a cancelled event; the root returns earlier without either
        // step, so the list under the root carries no type filter.
        evt.setCancel(true);
    }

    @Override
    public void initializeTree(EventObject evt) {
        TreeView treeView = this.getControl("treeview");
        TreeView.TreeState treeState = treeView.getTreeState();
        // Stores the focused node's id as the custom parameter "id" on the form show parameter
        // before the tree is rebuilt.
        Map<String, Object> focusNode = treeState.getFocusNode();
        if (null != focusNode) {
            this.getView().getFormShowParameter().setCustomParam("id", focusNode.get("id"));
        }
        refreshTreeNode();
    }

    /**
     * Builds a fresh tree on each call: an opened root with id "1", and one child per row, keyed
     * by the string form of the row's id and labelled by its name, in the order the DataSet
     * returns them. The DataSet is closed after the loop.
     */
    private TreeNode loadAllTreeNodes() {
        TreeNode root = new TreeNode("", ROOT_ID, ResManager.loadKDString("全部", "PostplList_0",
            "hrmp-hbpm-formplugin", new Object[0]));
        root.setIsOpened(true);
        DataSet rows = PositionTplTypeRepository.getInstance().queryAllIdNameByNumberAsc();
        Iterator<Row> iterator = rows.iterator();
        while(rows.hasNext()) {
            Row row = iterator.next();
            Object id = row.get("id");
            Object name = row.get("name");
            TreeNode childNode = new TreeNode( root.getId(), String.valueOf(id), String.valueOf(name));
            root.addChild(childNode);
        }
        rows.close();
        return root;
    };

    @Override
    public void refreshNode(RefreshNodeEvent evt) {
        // The whole tree is rebuilt and reinstalled on every refresh. Child nodes are handed to
        // the event only when the root is refreshed, because type nodes are created without
        // children.
        TreeNode root = loadAllTreeNodes();
        getTreeModel().setRoot(root);
        String nodeId = evt.getNodeId().toString();
        if(HRStringUtils.equals(ROOT_ID, nodeId)){
            evt.setChildNodes(root.getChildren());
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // Only these four operation keys trigger a rebuild, and only when an operation result is
        // present and reports success.
        if(HRStringUtils.equals(operateKey, "enable")
            || HRStringUtils.equals(operateKey, "disable")
            || HRStringUtils.equals(operateKey, "delete")
            || HRStringUtils.equals(operateKey, "refresh") ) {
            OperationResult operationResult = args.getOperationResult();
            if(operationResult != null && operationResult.isSuccess()) {
                refreshTreeNode();
            }
        }
    }

    private void refreshTreeNode() {
        TreeNode root = loadAllTreeNodes();
        // The current node is set to the root id before the new root is installed, so after a
        // rebuild the focus sits on the root.
        getTreeModel().setCurrentNodeId(root.getId());
        getTreeModel().setRoot(root);
    }
}
