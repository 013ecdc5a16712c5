// Stand-in for the host platform (kd.bos): a form's view, and the host that opens it. open() reads the
// form's metadata, creates its registered plugins and calls their events in the host's order. The view
// records what it shows (notifications, visible/enabled state, title, forms shown, data returned).
// Triggers for a run or a test: click, itemClick, selectTab, openF7, answerConfirm, close, invokeOperation.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FormView implements IFormView {
    private static final Map<String, FormView> PAGES = new HashMap<>();
    private static int pageCount;

    protected FormShowParameter parameter;
    protected JSONObject metadata;
    protected FormView parent;
    protected AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private String title;
    private OperationStatus status;
    private Object returnData;
    private boolean closed;
    private String confirmMessage;
    private ConfirmCallBackListener confirmListener;
    private final Map<String, OperateOption> invokedOptions = new HashMap<>();
    private BeforeF7SelectEvent lastF7;

    /** Opens a form as the host does when a user opens it; parent is the view that shows it, or null. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        JSONObject metadata = MetadataServiceHelper.getMetadata(parameter.getFormId());
        String kind = metadata.getString("type");
        FormView view = "list".equals(kind) || "treelist".equals(kind) ? new ListView()
                : "bill".equals(kind) || "base".equals(kind) ? new BillView() : new FormView();
        if (parameter.getCaption() == null) {
            parameter.setCaption(metadata.getString("caption"));
        }
        if (parameter.getAppId() == null) {
            parameter.setAppId(metadata.getString("app"));
        }
        view.parameter = parameter;
        view.metadata = metadata;
        view.parent = parent;
        view.status = parameter.getStatus();
        parameter.setPageId("page" + (++pageCount));
        PAGES.put(parameter.getPageId(), view);
        view.model = new AbstractFormDataModel(MetadataServiceHelper.getDataEntityType(view.getModelEntity()),
                args -> view.plugins.forEach(p -> p.propertyChanged(args)));
        view.createControls();
        for (Object name : metadata.getJSONArray("plugins") == null ? new ArrayList<>() : metadata.getJSONArray("plugins")) {
            AbstractFormPlugin plugin = newPlugin(name.toString());
            plugin.setView(view);
            view.plugins.add(plugin);
        }
        view.plugins.forEach(AbstractFormPlugin::initialize);
        view.plugins.forEach(p -> p.registerListener(new EventObject(view)));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        view.plugins.forEach(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            return view;
        }
        view.loadData();
        view.afterOpen();
        return view;
    }

    @SuppressWarnings("unchecked")
    private static <T> T newPlugin(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plugin " + className, e);
        }
    }

    public static FormView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return open(parameter, null);
    }

    /** The entity whose rows the model holds. */
    protected String getModelEntity() {
        return parameter.getFormId();
    }

    /** The key of the entity whose rows this form saves and loads. */
    public String getEntityId() {
        String table = metadata.getString("entity");
        return table == null ? parameter.getFormId() : table;
    }

    protected void createControls() {
        addControl("root", new Control(parameter.getFormId()));
        addFieldControls(model.getDataEntityType());
        JSONObject declared = metadata.getJSONObject("controls");
        if (declared != null) {
            declared.forEach((key, kind) -> addControl(key, newControl(key, kind.toString())));
        }
    }

    private void addFieldControls(DynamicObjectType type) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                addFieldControls(((EntryProp) property).getItemType());
            } else if (property instanceof BasedataProp) {
                addControl(property.getName(), new BasedataEdit(property.getName()));
            }
        }
    }

    protected void addControl(String key, Control control) {
        control.setView(this);
        controls.put(key, control);
    }

    private static Control newControl(String key, String kind) {
        switch (kind) {
            case "button":
                return new Button(key);
            case "label":
                return new Label(key);
            case "search":
                return new Search(key);
            case "toolbar":
                return new Toolbar(key);
            case "tab":
                return new Tab(key);
            case "treeview":
                return new TreeView(key);
            case "billlist":
                return new BillList(key);
            case "filtercontainer":
                return new FilterContainer(key);
            default:
                return new Control(key);
        }
    }

    /** Creates the model's data: the plugins may hand their own, a pk loads that row, else a new row. */
    protected void loadData() {
        BizDataEventArgs created = new BizDataEventArgs(this);
        plugins.forEach(p -> p.createNewData(created));
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject data = created.getDataEntity();
        if (data == null && pk != null && DynamicObject.toLong(pk) != 0L) {
            data = new HRBaseServiceHelper(getEntityId()).queryOne(pk);
            if (data == null) {
                throw new KDBizException("数据不存在或已被删除。");
            }
        }
        boolean isNew = data == null;
        if (isNew) {
            data = new DynamicObject(model.getDataEntityType());
            data.set("id", 0L);
            model.setDataEntity(data);
            model.beginInit();
            JSONObject defaults = metadata.getJSONObject("defaults");
            if (defaults != null) {
                defaults.forEach(model::setValue);
            }
            for (IDataEntityProperty property : model.getDataEntityType().getProperties()) {
                if (property instanceof EntryProp) {
                    JSONObject rows = metadata.getJSONObject("newrows");
                    model.batchCreateNewEntryRow(property.getName(), rows == null ? 0 : rows.getIntValue(property.getName()));
                }
            }
            model.endInit();
            plugins.forEach(p -> p.afterCreateNewData(new EventObject(this)));
        } else {
            model.setDataEntity(data);
        }
        plugins.forEach(p -> p.beforeBindData(new EventObject(this)));
        plugins.forEach(p -> p.afterBindData(new EventObject(this)));
    }

    /**
     * What a list does once its data is bound; a form that embeds pages ("embeds": {"TAB": formId}, as
     * the parameter console does) opens each inside it and caches its page id under "TAB_PageId".
     */
    protected void afterOpen() {
        JSONObject embeds = metadata.getJSONObject("embeds");
        if (embeds != null) {
            embeds.forEach((tab, formId) -> {
                FormShowParameter page = new FormShowParameter();
                page.setFormId(formId.toString());
                showForm(page);
                pageCache.put(tab + "_PageId", page.getPageId());
            });
        }
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    public String getPageId() {
        return parameter.getPageId();
    }

    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return pageCache.get(key);
            }

            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        // Only IPageCache and IDataModel are answered; any other service type gives null here,
        // though the host supplies further services through this method.
        return type == IPageCache.class ? (T) getPageCache() : type == IDataModel.class ? (T) model : null;
    }

    public FormView getParentView() {
        return parent;
    }

    public IFormView getViewNoPlugin(String pageId) {
        return PAGES.get(pageId);
    }

    /**
     * Notifications are only appended to a list that getNotifications and describe read, while the
     * host shows them to the user on the client.
     */
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    public void showOperationResult(OperationResult result) {
        notifications.add("result: " + result);
    }

    /**
     * Nothing is displayed and the options are ignored: the message and listener wait until
     * answerConfirm is called, while the host opens a message box with the buttons the options
     * choose and calls back when the user answers.
     */
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirmMessage = message;
        confirmListener = listener;
    }

    public void showForm(FormShowParameter parameter) {
        // The form opens at once and its plugins' events run inside this call, while the host
        // sends the parameter to the client and opens the form in a later request.
        shownForms.add(open(parameter, this));
    }

    public void close() {
        BeforeClosedEvent beforeClosed = new BeforeClosedEvent(controls.get("root"));
        plugins.forEach(p -> p.beforeClosed(beforeClosed));
        if (beforeClosed.isCancel() || closed) {
            return;
        }
        closed = true;
        plugins.forEach(p -> p.pageRelease(new EventObject(this)));
        if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null) {
            MutexHelper.release(parameter.getFormId(), String.valueOf(((BillShowParameter) parameter).getPkId()));
        }
        if (parent != null && parameter.getCloseCallBack() != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(parent, parameter.getCloseCallBack().getActionId(), returnData);
            parent.plugins.stream().filter(p -> p.getClass().getName().equals(parameter.getCloseCallBack().getClassName()))
                    .forEach(p -> p.closedCallBack(event));
        }
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /**
     * Visibility is only recorded per key for getVisible; the host shows or hides the controls on
     * the client.
     */
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            // A row-level state is kept under key#row, so row 2 of qty is stored as qty#2.
            enabled.put(key + "#" + row, value);
        }
    }

    public void setFormTitle(LocaleString title) {
        this.title = title.getLocaleValue();
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    /**
     * Does nothing here, while on the host it refreshes the whole form on the client from the
     * model.
     */
    public void updateView() {
    }

    /**
     * Does nothing, while the host refreshes the one control or field with this key on the client.
     */
    public void updateView(String key) {
    }

    /**
     * Does nothing, as the parameter here is one object for the view's life; the host must cache
     * it so changes to its custom parameters last past the current request.
     */
    public void cacheFormShowParameter() {
    }

    /**
     * Does nothing, while the host sends the other view's pending actions, such as control
     * updates, to its page on the client.
     */
    public void sendFormAction(IFormView view) {
    }

    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** Runs an operation: beforeDoOperation, unless cancelled the operation itself, then afterDoOperation. */
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        JSONObject types = metadata.getJSONObject("operations");
        String type = types == null || types.getString(operateKey) == null ? operateKey : types.getString(operateKey);
        AbstractOperate operate = type.startsWith("newentry") ? new NewEntry(operateKey, option) : new FormOperate(operateKey, option);
        invokedOptions.put(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, getSelectedRows());
        plugins.forEach(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.getErrors().add(operateKey + " cancelled");
            return result;
        }
        execute(operateKey, type, option, result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    /**
     * The operation's own work on this form's data, after its service plugins: save, delete,
     * newentry:<entry>; any other does nothing.
     */
    protected void execute(String operateKey, String type, OperateOption option, OperationResult result) {
        beginOperation(operateKey, option, model.getDataEntity());
        HRBaseServiceHelper helper = new HRBaseServiceHelper(getEntityId());
        if ("save".equals(type)) {
            helper.saveOne(model.getDataEntity());
        } else if ("delete".equals(type)) {
            helper.deleteByFilter(new QFilter("id", "=", model.getDataEntity().getPkValue()).toArray());
        } else if (type.startsWith("newentry:")) {
            model.createNewEntryRow(type.substring("newentry:".length()));
        }
        result.getSuccessPkIds().add(model.getDataEntity().getPkValue());
    }

    /** Calls the service plugin that the metadata registers for the operation ("opplugins") on its rows. */
    protected void beginOperation(String operateKey, OperateOption option, DynamicObject... rows) {
        JSONObject registered = metadata.getJSONObject("opplugins");
        if (registered != null && registered.getString(operateKey) != null) {
            // Only beginOperationTransaction is called on the service plugin; the host also runs
            // its other events, such as onAddValidators, beforeExecuteOperationTransaction and
            // endOperationTransaction, around the operation.
            AbstractOperationServicePlugIn plugin = newPlugin(registered.getString(operateKey));
            plugin.setOption(option);
            plugin.beginOperationTransaction(new BeginOperationTransactionArgs(rows));
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection();
    }

    // Triggers of the host: what a user does on the form.

    /** Clicks a button: its click listeners get beforeClick, then, unless cancelled, click. */
    public void click(String key) {
        Control control = controls.get(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        control.getListeners(ClickListener.class).forEach(l -> l.beforeClick(before));
        if (!before.isCancel()) {
            control.getListeners(ClickListener.class).forEach(l -> l.click(new EventObject(control)));
        }
    }

    /** Clicks a toolbar item: the toolbar's item listeners get beforeItemClick, then, unless cancelled, itemClick. */
    public void itemClick(String toolbarKey, String itemKey) {
        Control toolbar = controls.get(toolbarKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey);
        toolbar.getListeners(ItemClickListener.class).forEach(l -> l.beforeItemClick(before));
        if (!before.isCancel()) {
            toolbar.getListeners(ItemClickListener.class).forEach(l -> l.itemClick(new ItemClickEvent(toolbar, itemKey)));
        }
    }

    public void selectTab(String tabControlKey, String tabKey) {
        Control tab = controls.get(tabControlKey);
        tab.getListeners(TabSelectListener.class).forEach(l -> l.tabSelected(new TabSelectEvent(tab, tabKey)));
    }

    /**
     * Opens the F7 picker of a base-data field (on an entry row, or -1): its listeners get
     * beforeF7Select; unless cancelled, the picker lists the referenced entity's rows that pass the
     * event's filters, and those rows are returned.
     */
    public List<DynamicObject> openF7(String fieldKey, int row) {
        Control control = controls.get(fieldKey);
        IDataEntityProperty property = findProperty(model.getDataEntityType(), fieldKey);
        String baseEntity = ((BasedataProp) property).getBaseEntityId();
        ListShowParameter picker = new ListShowParameter();
        picker.setFormId("bos_listf7");
        picker.setBillFormId(baseEntity);
        picker.setLookUp(true);
        if (row >= 0) {
            model.setEntryCurrentRowIndex(entryOf(model.getDataEntityType(), fieldKey), row);
        }
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, property, row, picker);
        control.getListeners(BeforeF7SelectListener.class).forEach(l -> l.beforeF7Select(event));
        if (event.isCancel()) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(event.getCustomQFilters());
        filters.addAll(picker.getListFilterParameter().getQFilters());
        lastF7 = event;
        // No user picks here: every row passing the filters comes back, ordered by id, and a
        // filter set through ListFilterParameter.setFilter is not applied; the host shows the rows
        // in a picker and applies that filter too.
        return Arrays.asList(new HRBaseServiceHelper(baseEntity).query("", filters.toArray(new QFilter[0]), "id"));
    }

    public BeforeF7SelectEvent getLastF7Event() {
        return lastF7;
    }

    private static IDataEntityProperty findProperty(DynamicObjectType type, String name) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property.getName().equals(name)) {
                return property;
            }
            if (property instanceof EntryProp) {
                IDataEntityProperty found = findProperty(((EntryProp) property).getItemType(), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String entryOf(MainEntityType type, String name) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getItemType().getProperty(name) != null) {
                return property.getName();
            }
        }
        return null;
    }

    /** Answers the open confirm: the plugin that asked gets confirmCallBack. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirmListener;
        confirmMessage = null;
        confirmListener = null;
        ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    // What the view shows.

    public List<String> getNotifications() {
        return notifications;
    }

    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    public Boolean getEnable(String key) {
        return enabled.get(key);
    }

    public OperationStatus getStatus() {
        return status;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }

    public List<FormView> getShownForms() {
        return shownForms;
    }

    /** The option of the last run of an operation, or null if it never ran. */
    public OperateOption getInvokedOption(String operateKey) {
        return invokedOptions.get(operateKey);
    }

    public String getPageCacheValue(String key) {
        return pageCache.get(key);
    }

    public Map<String, Object> describe() {
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("caption", parameter.getCustomParam("caption") != null ? parameter.getCustomParam("caption") : parameter.getCaption());
        if (title != null) {
            shown.put("title", title);
        }
        shown.put("notifications", notifications);
        shown.put("visible", visible);
        shown.put("enabled", enabled);
        Map<String, String> texts = new LinkedHashMap<>();
        controls.forEach((key, control) -> {
            if (control instanceof Label && ((Label) control).getText() != null) {
                texts.put(key, ((Label) control).getText());
            }
        });
        if (!texts.isEmpty()) {
            shown.put("texts", texts);
        }
        if (!parameter.getCustomParams().isEmpty()) {
            shown.put("parameters", parameter.getCustomParams());
        }
        shownForms.forEach(f -> shown.put("opened " + f.getFormShowParameter().getFormId(), f.getFormShowParameter().getCustomParams()));
        if (returnData != null) {
            shown.put("returned", returnData);
        }
        if (confirmMessage != null) {
            shown.put("confirm", confirmMessage);
        }
        return shown;
    }
}
