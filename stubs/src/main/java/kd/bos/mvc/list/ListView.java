// Stand-in for the host platform (kd.bos): a list's view. Opening builds the filter panel and the
// columns, a tree list its tree, then loads the page: setFilter, the tree node's filter, the data
// provider, beforePackageData and packageData per cell. Triggers: select, clickHyperLink, openRow,
// filterColumn, filterF7, refresh, and the tree view's treeNodeClick.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ListView extends FormView implements IListView, ITreeListView {
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final List<IListColumn> listColumns = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<Map<String, Object>> shownRows = new ArrayList<>();
    private DynamicObjectCollection rows;
    private Object focusRowPkId;
    private TreeNode root;
    private Object currentNodeId;

    public String getBillFormId() {
        String billFormId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
        return billFormId != null ? billFormId : metadata.getString("billFormId");
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    @Override
    protected void createControls() {
        super.createControls();
        addControl("billlistap", new BillList("billlistap"));
        addControl("filtercontainerap", new FilterContainer("filtercontainerap"));
        if ("treelist".equals(metadata.getString("type"))) {
            addControl("treeview", new TreeView("treeview"));
        }
    }

    @Override
    protected void afterOpen() {
        MainEntityType billType = MetadataServiceHelper.getDataEntityType(getBillFormId());
        JSONObject filters = metadata.getJSONObject("filters");
        if (filters != null) {
            filters.forEach((field, value) -> filterColumns.add(new FilterColumn(field, billType, value)));
        }
        listPlugins().forEach(p -> p.filterContainerInit(new FilterContainerInitArgs(this, filterColumns)));
        JSONArray columns = metadata.getJSONArray("columns");
        if (columns != null) {
            columns.forEach(c -> listColumns.add(new ListColumn(c.toString())));
        }
        listPlugins().forEach(p -> p.beforeCreateListColumns(new BeforeCreateListColumnsArgs(this, listColumns)));
        if (getTreeListView() != null) {
            treePlugins().forEach(p -> p.initializeTree(new EventObject(this)));
        }
        refresh();
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> result = new ArrayList<>();
        plugins.stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> result.add((AbstractListPlugin) p));
        return result;
    }

    private List<StandardTreeListPlugin> treePlugins() {
        List<StandardTreeListPlugin> result = new ArrayList<>();
        plugins.stream().filter(p -> p instanceof StandardTreeListPlugin).forEach(p -> result.add((StandardTreeListPlugin) p));
        return result;
    }

    /** Loads the page again with the list's filters (and the custom param bizQFilterKey's), the current tree node's and the data-permission ones. */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>();
        if (parameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
            if (((ListShowParameter) parameter).getListFilterParameter().getFilter() != null) {
                filters.add(((ListShowParameter) parameter).getListFilterParameter().getFilter());
            }
        }
        Object bizFilter = parameter.getCustomParam("bizQFilterKey");
        if (bizFilter != null) {
            filters.add(QFilter.fromSerializedString(bizFilter.toString()));
        }
        SetFilterEvent setFilter = new SetFilterEvent(this, null, filters);
        setFilter.setOrderBy(metadata.getString("orderby"));
        listPlugins().forEach(p -> p.setFilter(setFilter));
        if (getTreeListView() != null && currentNodeId != null) {
            BuildTreeListFilterEvent nodeFilter = new BuildTreeListFilterEvent(this, currentNodeId);
            treePlugins().forEach(p -> p.buildTreeListFilter(nodeFilter));
            filters.addAll(nodeFilter.getQFilters());
        }
        filters.addAll(((BillList) getControl("billlistap")).getDataPermQFilters());
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        listPlugins().forEach(p -> p.beforeCreateListDataProvider(providerArgs));
        ListDataProvider provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider() : new ListDataProvider();
        List<String> columnKeys = new ArrayList<>();
        listColumns.forEach(c -> columnKeys.add(c.getListFieldKey()));
        provider.setQuery(getBillFormId(), filters, setFilter.getOrderBy(), metadata.getString("listentry"), columnKeys);
        rows = provider.getData(0, 1000);
        listPlugins().forEach(p -> p.beforePackageData(new BeforePackageDataEvent(this, rows)));
        shownRows.clear();
        for (DynamicObject row : rows) {
            Map<String, Object> shown = new LinkedHashMap<>();
            for (String key : columnKeys) {
                PackageDataEvent cell = new PackageDataEvent(new ColumnDesc(key), row, display(row.get(key)));
                listPlugins().forEach(p -> p.packageData(cell));
                shown.put(key, cell.getFormatValue());
            }
            shownRows.add(shown);
        }
    }

    private static Object display(Object value) {
        value = value instanceof DynamicObject ? ((DynamicObject) value).get("name") : value;
        return value instanceof LocaleString ? value.toString() : value;
    }

    /** An operation that the metadata marks as acting on rows ("rowops") is refused, with a tip, when none is selected. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        JSONArray rowOperations = metadata.getJSONArray("rowops");
        if (selectedRows.isEmpty() && rowOperations != null && rowOperations.contains(operateKey)) {
            showTipNotification("请选择要执行的数据。");
            OperationResult result = new OperationResult();
            result.getErrors().add(operateKey + ": no row selected");
            return result;
        }
        return super.invokeOperation(operateKey, option);
    }

    @Override
    protected void execute(String operateKey, String type, OperateOption option, OperationResult result) {
        if ("refresh".equals(type)) { // acts on no row: just reloads
            refresh();
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(getBillFormId());
        List<DynamicObject> found = new ArrayList<>();
        for (ListSelectedRow row : selectedRows) {
            DynamicObject stored = helper.queryOne(row.getPrimaryKeyValue());
            if (stored == null) {
                result.getErrors().add(row.getPrimaryKeyValue() + ": 数据不存在或已被删除。");
            } else {
                found.add(stored);
            }
        }
        beginOperation(operateKey, option, found.toArray(new DynamicObject[0]));
        for (DynamicObject stored : found) {
            if ("delete".equals(type)) {
                helper.deleteByFilter(new QFilter("id", "=", stored.getPkValue()).toArray());
            } else if ("enable".equals(type) || "disable".equals(type)) {
                stored.set("enable", "enable".equals(type) ? "1" : "0");
                helper.saveOne(stored);
            }
            result.getSuccessPkIds().add(stored.getPkValue());
        }
        if (!found.isEmpty() && ("delete".equals(type) || "enable".equals(type) || "disable".equals(type))) {
            refresh();
        }
    }

    // Triggers of the host.

    /** Selects rows of the current page by their primary keys; the first one gets the focus. */
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(rowInfo(pk));
        }
        focusRowPkId = pks.length == 0 ? null : pks[0];
    }

    private ListSelectedRow rowInfo(Object pk) {
        String entryKey = metadata.getString("listentry") == null ? null : metadata.getString("listentry") + ".id";
        for (DynamicObject row : rows) {
            if (String.valueOf(row.getPkValue()).equals(String.valueOf(pk)) || entryKey != null && String.valueOf(row.get(entryKey)).equals(String.valueOf(pk))) {
                return new ListSelectedRow(row.getPkValue(), entryKey == null ? null : row.get(entryKey), row.getString("name"));
            }
        }
        return new ListSelectedRow(pk, null, null);
    }

    /** Clicks the hyperlink of a row's cell; unless a plugin cancels, the row's bill opens. */
    public void clickHyperLink(int rowIndex, String fieldName) {
        DynamicObject row = rows.get(rowIndex);
        String entryKey = metadata.getString("listentry") == null ? null : metadata.getString("listentry") + ".id";
        select(entryKey == null ? row.getPkValue() : row.get(entryKey));
        HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(getControl("billlistap"), fieldName, selectedRows.get(0)));
        listPlugins().forEach(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            openRow(rowIndex);
        }
    }

    /** Opens a row's bill form, as a double click does. */
    public void openRow(int rowIndex) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(metadata.getString("billForm") == null ? getBillFormId() : metadata.getString("billForm"));
        parameter.setPkId(rows.get(rowIndex).getPkValue());
        parameter.setStatus(OperationStatus.VIEW);
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, parameter);
        listPlugins().forEach(p -> p.beforeShowBill(event));
        if (!event.isCancel()) {
            showForm(parameter);
        }
    }

    /** A common filter column sets its own filters. */
    public SetFilterEvent filterColumn(String fieldName) {
        FilterColumn column = filterColumns.stream().filter(c -> c.getFieldName().equals(fieldName)).findFirst()
                .orElse(new FilterColumn(fieldName, MetadataServiceHelper.getDataEntityType(getBillFormId()), null));
        SetFilterEvent event = new SetFilterEvent(column, fieldName, new ArrayList<>());
        listPlugins().forEach(p -> p.filterColumnSetFilter(event));
        return event;
    }

    /** The filter panel's F7 on a field path of the list's entity opens; its referenced entity is the last base data on the path. */
    public BeforeFilterF7SelectEvent filterF7(String fieldName) {
        DynamicObjectType type = MetadataServiceHelper.getDataEntityType(getBillFormId());
        String refEntity = null;
        for (String part : fieldName.split("\\.")) {
            DynamicProperty property = type == null ? null : type.getProperty(part);
            if (property instanceof BasedataProp) {
                refEntity = ((BasedataProp) property).getBaseEntityId();
                type = MetadataServiceHelper.getDataEntityType(refEntity);
            } else {
                type = null;
            }
        }
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldName, refEntity);
        listPlugins().forEach(p -> p.filterContainerBeforeF7Select(event));
        return event;
    }

    /** What a common filter column of a base-data field offers: the rows of that base data that pass the column's own filters. */
    public List<DynamicObject> filterColumnRows(String fieldName) {
        DynamicObjectType type = MetadataServiceHelper.getDataEntityType(getBillFormId());
        BasedataProp property = null;
        for (String part : fieldName.substring(0, fieldName.lastIndexOf('.')).split("\\.")) {
            property = (BasedataProp) type.getProperty(part);
            type = property.getDynamicComplexPropertyType();
        }
        return Arrays.asList(new HRBaseServiceHelper(property.getBaseEntityId()).query("", filterColumn(fieldName).getCustomQFilters().toArray(new QFilter[0]), "number"));
    }

    // What the list shows.

    public DynamicObjectCollection getRows() {
        return rows;
    }

    public List<Map<String, Object>> getShownRows() {
        return shownRows;
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    @Override
    public Map<String, Object> describe() {
        Map<String, Object> shown = super.describe();
        if (getPageCacheValue("filtercontainerap.title") != null) {
            shown.put("filter title", getPageCacheValue("filtercontainerap.title"));
        }
        shown.put("rows", shownRows);
        if (root != null) {
            shown.put("tree", describe(root));
        }
        return shown;
    }

    private static String describe(TreeNode node) {
        StringBuilder text = new StringBuilder(node.getText() + "(" + node.getId() + ")");
        if (!node.getChildren().isEmpty()) {
            text.append("[");
            node.getChildren().forEach(c -> text.append(describe(c)).append(" "));
            text.setLength(text.length() - 1);
            text.append("]");
        }
        return text.toString();
    }

    // IListView and the tree.

    public ITreeListView getTreeListView() {
        return controls.containsKey("treeview") ? this : null;
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRowPkId == null ? null : rowInfo(focusRowPkId);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public TreeView getTreeView() {
        return getControl("treeview");
    }

    public ITreeModel getTreeModel() {
        return new ITreeModel() {
            /** Before the tree is built the model holds an empty root, as the host's does. */
            public TreeNode getRoot() {
                return root != null ? root : new TreeNode("", "", "");
            }

            public void setRoot(TreeNode node) {
                root = node;
            }

            public Object getCurrentNodeId() {
                return currentNodeId;
            }

            public void setCurrentNodeId(Object nodeId) {
                currentNodeId = nodeId;
            }

            public TreeNode refreshNode(Object nodeId) {
                RefreshNodeEvent event = new RefreshNodeEvent(getTreeView(), nodeId);
                treePlugins().forEach(p -> p.refreshNode(event));
                return root == null ? null : root.getTreeNode(String.valueOf(nodeId));
            }
        };
    }
}
