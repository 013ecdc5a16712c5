// Stand-in for the HR platform layer (kd.hr.hbp): the common part of the org tree lists. It builds the
// tree from the enabled org rows of its main entity (their versions in effect on getDateParam(), by
// default the form's effectdate, else the current ones; only the classes of getOrgTreeListClassify()
// and their ancestors; rooted where getBizRootTreeFilter() holds for the org's structure row), and on a node click adds
// buildNodeClickFilter() to the list.
package kd.hr.hbp.formplugin.web.org.template;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;

public class OrgTreeListTemplate extends StandardTreeListPlugin {
    private final OrgTreeModel orgTreeModel;
    private HasPermOrgResult permOrgResult;

    public OrgTreeListTemplate(OrgTreeModel orgTreeModel) {
        this.orgTreeModel = orgTreeModel;
    }

    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent buildTreeListFilterEvent) {
        return null;
    }

    protected QFilter getBizRootTreeFilter() {
        return null;
    }

    /** The form's effectdate where it has one, else none. */
    protected Date getDateParam() {
        return getModel().getDataEntityType().getProperty("effectdate") == null ? null : (Date) getModel().getValue("effectdate");
    }

    public boolean isInCludeChild() {
        return false;
    }

    protected String getListPermProKey() {
        return null;
    }

    public List<Long> getOTTreeFocus() {
        return null;
    }

    protected List<Long> getOrgTreeListClassify() {
        return null;
    }

    protected String getFilterContainerCustomPermProp(String prop) {
        return null;
    }

    @Override
    public void initializeTree(EventObject e) {
        TreeNode root = buildTree();
        getTreeModel().setRoot(root);
        getTreeModel().setCurrentNodeId(root.getId());
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        TreeNode root = buildTree();
        getTreeModel().setRoot(root);
        TreeNode node = root.getTreeNode(String.valueOf(e.getNodeId()));
        e.setChildNodes(node == null ? null : node.getChildren());
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        getTreeModel().setCurrentNodeId(e.getNodeId());
        QFilter filter = buildNodeClickFilter(e);
        if (filter != null) {
            e.addQFilter(filter);
        }
    }

    /** A filter column of a field whose custom perm property is set keeps the permitted orgs of that property. */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        String permProp = getFilterContainerCustomPermProp(args.getFieldName());
        if (permProp != null && !getPermOrgResult().hasAllOrgPerm()) {
            args.getCustomQFilters().add(new QFilter(permProp + ".org", "in", getPermOrgResult().getHasPermOrgs()));
        }
    }

    private TreeNode buildTree() {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", "1"));
        Date date = getDateParam();
        if (date == null) {
            filters.add(new QFilter("iscurrentversion", "=", "1"));
        } else {
            filters.add(new QFilter("bsed", "<=", date));
            filters.add(new QFilter("bsled", ">=", date).or(new QFilter("bsled", "=", null)));
        }
        DynamicObject[] rows = new HRBaseServiceHelper(orgTreeModel.getMainEntity()).query("", filters.toArray(new QFilter[0]), "number");
        Map<Long, DynamicObject> byId = new HashMap<>();
        for (DynamicObject row : rows) {
            byId.put(DynamicObject.toLong(row.getPkValue()), row);
        }
        List<Long> classify = getOrgTreeListClassify();
        Set<Long> kept = new HashSet<>();
        for (DynamicObject row : rows) {
            if (classify == null || classify.contains(row.getLong("otclassify"))) {
                for (Long id = DynamicObject.toLong(row.getPkValue()); byId.containsKey(id) && kept.add(id); ) {
                    id = DynamicObject.toLong(byId.get(id).getRaw("parentorg"));
                }
            }
        }
        QFilter rootFilter = getBizRootTreeFilter();
        List<TreeNode> roots = new ArrayList<>();
        Map<Long, TreeNode> nodes = new HashMap<>();
        for (DynamicObject row : rows) {
            Long id = DynamicObject.toLong(row.getPkValue());
            if (kept.contains(id)) {
                nodes.put(id, new TreeNode(String.valueOf(DynamicObject.toLong(row.getRaw("parentorg"))), String.valueOf(id), row.getString("name")));
            }
        }
        for (DynamicObject row : rows) {
            TreeNode node = nodes.get(DynamicObject.toLong(row.getPkValue()));
            TreeNode parent = nodes.get(DynamicObject.toLong(row.getRaw("parentorg")));
            if (node == null) {
                continue;
            }
            if (rootFilter != null ? rootFilter.test(structRow(row)) : parent == null) {
                roots.add(node);
            } else if (parent != null) {
                parent.addChild(node);
            }
        }
        if (roots.size() == 1) {
            return roots.get(0);
        }
        TreeNode all = new TreeNode("", "0", "全部");
        roots.forEach(all::addChild);
        return all;
    }

    private DynamicObject structRow(DynamicObject org) {
        DynamicObject struct = new DynamicObject(MetadataServiceHelper.getDataEntityType(orgTreeModel.getStructEntity()));
        struct.set("adminorg", org.getPkValue());
        struct.set("parentorg", org.getRaw("parentorg"));
        return struct;
    }

    /** The clicked org and, when sub-orgs are included, all below it in the tree. */
    public List<Long> getAllOrgBoIdList() {
        List<Long> ids = new ArrayList<>();
        TreeNode node = getTreeModel().getRoot().getTreeNode(String.valueOf(getTreeModel().getCurrentNodeId()));
        if (node != null) {
            collect(node, ids, isInCludeChild());
        }
        return ids;
    }

    private static void collect(TreeNode node, List<Long> ids, boolean withChildren) {
        ids.add(Long.valueOf(node.getId()));
        if (withChildren) {
            node.getChildren().forEach(child -> collect(child, ids, true));
        }
    }

    public HasPermOrgResult getPermOrgResult() {
        if (permOrgResult == null) {
            permOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "01",
                    getView().getFormShowParameter().getAppId(), ((IListView) getView()).getBillFormId(), "47150e89000000ac", true);
        }
        return permOrgResult;
    }

    /** The list's rows whose perm property's org is permitted. */
    public QFilter getListPermFilter() {
        return new QFilter(getListPermProKey() + ".org", "in", getPermOrgResult().getHasPermOrgs());
    }
}
