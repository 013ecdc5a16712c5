/*
 * Lists positions, optionally limited to one admin org and to a historical date, and opens a
 * position's bill when its link is clicked. setFilter and beforePackageData both read "searchdate"
 * from the "customvariables" parameter. setFilter uses it to select the version valid at that
 * date, and beforePackageData uses it to fill adminorg and parent history for the rows on the
 * page. A link click first checks that the position still exists and then builds the bill's show
 * parameters. When a date is given, the bill opens in history mode and the user must pass a view
 * permission check.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbpm.business.domain.repository.position.PositionBillQueryRepository;
import kd.hrmp.hbpm.business.utils.PositionHisQueryPageUtil;
import kd.hrmp.hbpm.business.utils.PositionUtils;

public class OrgPositionListPlugin extends HRDataBaseList {
    private static final Log logger = LogFactory.getLog(OrgPositionListPlugin.class);

    /**
     * Leaders sort by isleader first, then index, then number. setFilter applies this order to
     * every query.
     */
    public static String ORDER_BY = "isleader asc,index asc,number asc";


    public void filterContainerInit(FilterContainerInitArgs args){
        super.filterContainerInit(args);
        // If the enable common filter column exists, its default is set to "1".
        args.getCommonFilterColumns().stream().filter((filterColumn)->"enable".equals(filterColumn.getFieldName())).findAny().ifPresent((filterColumn)->{
            filterColumn.setDefaultValue("1");
        });

    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        IFormView view = this.getView();

        //查看参数传递的ID
        FormShowParameter formShowParameter = view.getFormShowParameter();
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        // "currentObjectPKId" limits rows to one admin org, and its value must parse as a long.
        if (Objects.nonNull(formShowParameter.getCustomParam("currentObjectPKId"))) {
            Long adminorg = Long.parseLong(formShowParameter.getCustomParam("currentObjectPKId"));
            qFilters.add(new QFilter("adminorg.id", "=", adminorg));
        }
        Map<String, String> maps = this.getView().getFormShowParameter().getCustomParam("customvariables");
        // Without custom variables the current time is used. With them, whatever formatDate
        // returns for "searchdate" is used as it is.
        Date date = new Date();
        if (!CollectionUtils.isEmpty(maps)) {
            date = PositionUtils.formatDate(maps.get("searchdate"));
        }
        QFilter hisFilter = PositionUtils.getHisFilter(date);
        // If getHisFilter returns null, only current versions are listed.
        if (Objects.nonNull(hisFilter)) {
            qFilters.add(hisFilter);
        } else {
            qFilters.add(new QFilter("iscurrentversion", "=", "1"));
        }
        // Both enable values are allowed here, which leaves the choice to the enable common
        // filter. Rows with create mode "3" are always excluded.
        qFilters.add(new QFilter("enable", "in", new String[]{"1","0"}));
        qFilters.add(new QFilter("createmode", "!=","3"));
        setFilterEvent.setOrderBy(ORDER_BY);
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columns = args.getListColumns();
        for (IListColumn iListColumn : columns) {
            // The number and name columns are pinned, and the rest keep their default layout.
            if("number".equals(iListColumn.getListFieldKey())||"name".equals(iListColumn.getListFieldKey())){
                iListColumn.setFixed(true);
            }
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default link handling is cancelled, so only the custom page opens.
        args.setCancel(true);
        BillList  list = (BillList)args.getHyperLinkClickEvent().getSource();
        Object primaryKeyValue = list.getFocusRowPkId();
        this.clickDataDeal(primaryKeyValue);
    }

    /**
     * 点击数据前校验岗位是否被删除
     */
    private void clickDataDeal(Object primaryKeyValue){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_positionhr");
        // The existence check against hbpm_positionhr stops a user from opening a row that was
        // deleted after the list loaded.
        boolean existsFlag = serviceHelper.isExists(primaryKeyValue);
        if(existsFlag){
            this.showPositionPage();
        }else {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已被删除，请刷新页面。","PositionTreeList_3","hrmp-hbpm-formplugin",new Object[0]));
        }
    }

    /**
     * 显示岗位
     */
    private void showPositionPage() {
        IListView listview = (IListView) this.getView();
        String positionId = listview.getFocusRowPkId().toString();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("homs_positionbill");
        DynamicObject positionBill = PositionBillQueryRepository.getInstance().queryPositionBillByPositionId(Long.valueOf(positionId));
        showParameter.setCustomParam("position", positionId);
        showParameter.setCustomParam("operationStatus", "readOnly");
        showParameter.setCustomParam("skiporigin","hbpm_positionlist");
        Map<String, String> maps = this.getView().getFormShowParameter().getCustomParam("customvariables");
        // A non-null search date switches the bill to history mode for that date, showing history
        // for adminorg and parent.
        if(maps!=null){
            Date date = PositionUtils.formatDate(maps.get("searchdate"));
            if (Objects.nonNull(date)) {
                showParameter.setCustomParam("operationStatus", "showHistory");
                showParameter.setCustomParam("historyDate", date);
                showParameter.setCustomParam("historyField", "adminorg,parent");
            }
        }
        // The bill is opened by its id only when a bill exists and history mode is off. Otherwise
        // it opens with only the position id and "hasPositionBill" set to "false". The user must
        // then hold a specific permission on homs_positionbill, and without it an error is shown
        // and nothing opens.
        if (positionBill != null && !"showHistory".equals(showParameter.getCustomParam("operationStatus"))) {
            showParameter.setPkId(positionBill.getLong("id"));
        } else {
            showParameter.setCustomParam("hasPositionBill", "false");
            long currUserId = RequestContext.get().getCurrUserId();
            boolean hasViewPerm = PermissionServiceHelper.hasSpecificPerm(currUserId, "homs", "homs_positionbill", "47150e89000000ac");
            if (!hasViewPerm) {
                String msg=ResManager.loadKDString("无“岗位申请单”的“查看”权限，请联系管理员。","PositionlistPlugIn_0","hrmp-hbpm-formplugin",new Object[0]);
                this.getView().showErrorNotification(msg);
                return;
            }
            // The right is granted only after the permission check above has passed.
            showParameter.setHasRight(true);
        }
        String positionTile = String.format(Locale.ROOT,ResManager.loadKDString("岗位 - %s","PositionTreeList_1","hrmp-hbpm-formplugin",new Object[0]),listview.getCurrentSelectedRowInfo().getName());
        showParameter.setCaption(positionTile);
        showParameter.setStatus(OperationStatus.VIEW);
        // With the "unitTest" parameter, all show parameters are prepared but the form is not
        // shown.
        if(this.getView().getFormShowParameter().getCustomParam("unitTest")!=null) {
            return;
        }
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        super.beforePackageData(event);
        DynamicObjectCollection pageData = event.getPageData();
        Map<String, String> maps = this.getView().getFormShowParameter().getCustomParam("customvariables");
        Date date = new Date();
        if (!CollectionUtils.isEmpty(maps)) {
            date = PositionUtils.formatDate(maps.get("searchdate"));
        }
        // The date follows the same rule as in setFilter, and a null date skips filling in
        // history.
        if (Objects.nonNull(date)) {
            PositionHisQueryPageUtil.batchPositionHisList("adminorg,parent", pageData, date);
        }
    }
}
