// Stand-in for the host platform (kd.bos): the tree of a tree list. treeNodeClick is the node click
// trigger: it makes the node current and reloads the list.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.list.IListView;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();

    public TreeView(String key) {
        super(key);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /**
     * Empty in this stub; the platform's TreeView sends the changed node to the client tree.
     */
    public void updateNode(TreeNode node) {
    }

    public void focusNode(TreeNode node) {
        Map<String, Object> focus = new HashMap<>();
        focus.put("id", node.getId());
        focus.put("parentid", node.getParentid());
        focus.put("text", node.getText());
        treeState.focusNode = focus;
    }

    public void treeNodeClick(String parentId, String nodeId) {
        IListView view = (IListView) getView();
        view.getTreeListView().getTreeModel().setCurrentNodeId(nodeId);
        view.refresh();
    }

    public static class TreeState {
        private Map<String, Object> focusNode;

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }
    }
}
