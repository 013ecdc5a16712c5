/*
 * Drives the project role list by checking the change, cooperation-change, disable, new and import
 * operations before they run, opening the matching forms, and refreshing the list when those forms
 * close or when enabling succeeds. Change and cooperation change allow one row, take a shared lock
 * per role and need the role to be enabled. Disable needs every selected row to pass the enable
 * check and opens a modal that later refreshes the list. New is always cancelled and replaced by a
 * custom form, offered only when the current tree node is a project team. The project-team column
 * filter also adds data-rule and organisation-permission conditions and records them in the page
 * cache.
 */
package kd.hrmp.hbpm.formplugin.web.projectrole;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbpm.business.service.projectrole.ProjectRoleBusiness;
import kd.hrmp.hbpm.business.utils.PRJRoleUtils;
import kd.hrmp.hbpm.business.utils.PermHelper;
import kd.hrmp.hbpm.business.utils.PrjRolePermUtils;

public class ProjectRoleListPlugin extends HRDataBaseList {

    // 重写列过滤，过滤数据范围
    @Override
    public void filterColumnSetFilter(SetFilterEvent event) {
        super.filterColumnSetFilter(event);
        String fieldName = event.getFieldName();
        if ("projteam.name".equals(fieldName)) {
            // The always-true 1=1 filter is the base that the optional conditions below are and-ed
            // onto, so it stays valid when none of them apply.
            QFilter permFilter = new QFilter("1", "=", 1);
            // 拼接项目团队数据规则
            Optional.ofNullable(PrjRolePermUtils.getDataRuleForBdProp("projteam")).ifPresent(permFilter::and);

            // 按组织权限过滤
            HasPermOrgResult hrPermOrg = getOrgPermResult();
            // Users with permission for all organisations get no org condition, while others are
            // limited to their permitted orgs; Optional.of requires a non-null permission result.
            Optional.of(hrPermOrg).filter(orgPermResult -> !orgPermResult.hasAllOrgPerm()).ifPresent(orgPermResult -> permFilter.and("org", "in", orgPermResult.getHasPermOrgs()));
            Map<String, List<String>> customQFilterMap = null;
            // Earlier column filters are kept in the page cache as JSON keyed by field name; only
            // the projteam.name entry is replaced, so filters recorded for other columns are kept.
            String hisCustomQFilters = this.getPageCache().get("hisCustomQFilters");
            if (HRStringUtils.isNotEmpty(hisCustomQFilters)) {
                customQFilterMap = SerializationUtils.fromJsonString(hisCustomQFilters, Map.class);
            } else {
                customQFilterMap = Maps.newHashMapWithExpectedSize(16);
            }
            event.getCustomQFilters().add(permFilter);
            List<String> customQFilters = Lists.newArrayListWithCapacity(10);
            customQFilters.add(permFilter.toSerializedString());
            customQFilterMap.put(fieldName, customQFilters);
            this.getPageCache().put("hisCustomQFilters", SerializationUtils.toJsonString(customQFilterMap));
        }
    }

    private HasPermOrgResult getOrgPermResult() {
        return PermHelper.getHRPermOrg("hbpm_projectrolesdetail");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        // 0 is kept when nothing is selected; otherwise the first selected row's key is used by
        // the enable checks below.
        Long proRoleId = 0L;
        if (!ObjectUtils.isEmpty(listSelectedData)) {
            proRoleId = (Long) listSelectedData.get(0).getPrimaryKeyValue();
        }
        switch (operateKey) {
            case "reportingrelchange":
                // Cooperation change works on exactly one role, so a multi-row selection is
                // refused before any lock is taken.
                if (listSelectedData.size() > 1) {
                    getView().showTipNotification(ResManager.loadKDString("一次只能变更一个项目角色协助关系。", "ProjectRoleListPlugin_0", "hrmp-hbpm-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // Both change operations lock under the same key, change_donothing, so they cannot
                // run on one role at the same time. The lock is taken before the enabled check and
                // let go when a disabled role cancels the operation.
                if (this.doMutex(args, listSelectedData.get(0).getPrimaryKeyValue().toString(), "change_donothing")) {
                    if (this.isProjectRoleEnable(proRoleId)) {
                        showProjectRoleForm(listSelectedData, "cooperationchange");
                    } else {
                        this.showChangeDisableDataCoopRelTips();
                        args.setCancel(true);
                        MutexHelper.release("hbpm_projectrolesdetail", listSelectedData.get(0).getPrimaryKeyValue().toString(), "change_donothing");
                    }
                }
                break;
            case "change":
                if (listSelectedData.size() > 1) {
                    getView().showTipNotification(ResManager.loadKDString("“变更操作”仅支持单选。", "ProjectRoleListPlugin_1", "hrmp-hbpm-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if (this.doMutex(args, listSelectedData.get(0).getPrimaryKeyValue().toString(), "change_donothing")) {
                    if (this.isProjectRoleEnable(proRoleId)) {
                        showProjectRoleForm(listSelectedData, "modify");
                    } else {
                        this.showChangeDisableDataInfoTips();
                        args.setCancel(true);
                        MutexHelper.release("hbpm_projectrolesdetail", listSelectedData.get(0).getPrimaryKeyValue().toString(), "change_donothing");
                    }
                }
                break;
            case "importroleplan":
                showRolePlanForm();
                break;
            case "btndisable":
                //禁用选中数据都需要为启用状态
                List<Long> selectIds = getSelectedRows().stream().map(x -> (Long) x.getPrimaryKeyValue()).collect(Collectors.toList());
                if (!PRJRoleUtils.checkCanDisable(selectIds)) {
                    getView().showTipNotification(ResManager.loadKDString("数据已为禁用状态。", "ProjectRoleListPlugin_2", "hrmp-hbpm-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // The modal's close callback uses the action id disable, which refreshes the list
                // in closedCallBack.
                showDisableInfoForm(listSelectedData);
                break;
            case "new":
                // The standard new operation is always cancelled; a role is created only through
                // the custom form below.
                args.setCancel(true);
                if ((this.checkCurNodeIsProjectTeam())) {
                    showNewProjectRoleForm();
                } else {
                    getView().showTipNotification(ResManager.loadKDString("在行政组织下无法新增角色，请检查选中数据后再试。", "ProjectRoleListPlugin_5", "hrmp-hbpm-formplugin"));
                }
                break;
            default:
                break;
        }
    }

    private boolean checkCurNodeIsProjectTeam() {
        ListView view = (ListView) this.getView();
        // The node id is parsed as a Long project group id; no node or a non-numeric id is no team.
        String currentNodeId = (String) view.getTreeListView().getTreeModel().getCurrentNodeId();
        // For example, a node id of "12345" goes on to the service call, while a null id or "abc"
        // returns false at once.
        if (currentNodeId == null || !currentNodeId.matches("\\d+")) {
            return false;
        }
        List<Map<String, Object>> inParam = new ArrayList<>();
        HashMap<String, Object> pjtQueryParam = new HashMap<>();
        inParam.add(pjtQueryParam);
        // 项目组id
        pjtQueryParam.put("projectGroupId", Long.valueOf(currentNodeId));
        // 查询时间
        pjtQueryParam.put("checkTime", HRDateTimeUtils.getNowDate());
        List<Map<String, Object>> result = null;
        try {
            // The remote haos service looks up the group by id at the current time; any exception
            // is logged and counts as not a team.
            result = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos", "IHAOSProjectGroupService", "getInfoByIdAndTime", new Object[]{inParam});
            if (logger.isInfoEnabled()) {
                logger.info(String.format("checkCurNodeIsProjectTeam result: %s", result));
            }
        } catch (Exception e) {
            logger.error(e);
            return false;
        }
        // An empty list means no group was found, so new is refused and the tip about
        // administrative organisations is shown.
        if (result.size() == 0) {
            return false;
        }
        return true;
    }

    private boolean isProjectRoleEnable(Long proRoleId) {
        return PRJRoleUtils.checkIsEnable(proRoleId);
    }

    private void showChangeDisableDataInfoTips() {
        getView().showTipNotification(ResManager.loadKDString("不可变更已禁用的项目角色信息。", "ProjectRoleListPlugin_3", "hrmp-hbpm-formplugin"));
    }

    private void showChangeDisableDataCoopRelTips() {
        getView().showTipNotification(ResManager.loadKDString("不可变更已禁用的项目角色协作关系。", "ProjectRoleListPlugin_4", "hrmp-hbpm-formplugin"));
    }

    private Boolean doMutex(BeforeDoOperationEventArgs args, String pkId, String opKey) {
        StringBuilder errMsg = new StringBuilder();
        String entityId = "hbpm_projectrolesdetail";
        // When MutexHelper.require cannot take the lock, the message it wrote into errMsg is shown
        // and the operation is cancelled.
        if (!MutexHelper.require(entityId, pkId, opKey, true, errMsg)) {
            args.setCancel(true);
            getView().showTipNotification(errMsg.toString());
            return false;
        }
        return true;
    }

    private void showNewProjectRoleForm() {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setStatus(OperationStatus.ADDNEW);
        Object currentNodeId = getCurrentNodeId();
        // The node is preset as the team only if it exists as a project team and passes
        // ProjectRoleBusiness.checkPermWithDataAndBU; otherwise the form opens without a team.
        if ((currentNodeId != null) && ProjectRoleBusiness.checkPermWithDataAndBU(currentNodeId)) {
            showParameter.setCustomParam("projteam", currentNodeId);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The new action id is handled in closedCallBack, which refreshes the list and, on
        // saveandadd, opens this form again.
        showParameter.setCloseCallBack(new CloseCallBack(this, "new"));
        showParameter.setFormId("hbpm_projectrolesdetail");
        showParameter.setCustomParam("source", "new");
        showParameter.setCustomParam("ue_param", "true");
        this.getView().showForm(showParameter);
    }


    private void showDisableInfoForm(ListSelectedRowCollection listSelectedData) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hbpm_disableinfo");
        showParameter.setCloseCallBack(new CloseCallBack(this, "disable"));
        // Maps each selected primary key to its row name, for example 101 to that row's display
        // name, for the disable dialog.
        Map<Long, String> idNameMap = listSelectedData.stream().collect(Collectors.toMap(k -> (Long) (k.getPrimaryKeyValue()), ListSelectedRow::getName));
        showParameter.setCustomParam("idNameMap", idNameMap);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    private void showRolePlanForm() {
        BaseShowParameter showParameter = new BaseShowParameter();
        Object currentNodeId = getCurrentNodeId();
        if ((currentNodeId != null) && ProjectRoleBusiness.checkPermWithDataAndBU(currentNodeId)) {
            showParameter.setCustomParam("projteam", currentNodeId);
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, "importroleplan"));
        showParameter.setFormId("hbpm_importrolesplan");
        showParameter.setHasRight(true);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.EDIT);
        getView().showForm(showParameter);
    }

    private void showProjectRoleForm(ListSelectedRowCollection listSelectedData, String source) {
        final ListSelectedRow listSelectedRow = listSelectedData.get(0);
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("hbpm_projectrolesdetail");
        showParameter.setPkId(listSelectedRow.getPrimaryKeyValue());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("source", source);
        showParameter.setStatus(OperationStatus.EDIT);
        // The source value, modify or cooperationchange, is also the callback action id;
        // closedCallBack refreshes the list only for modify.
        showParameter.setCloseCallBack(new CloseCallBack(this, source));
        showParameter.setCustomParam("ue_param", "true");
        showParameter.setCustomParam("force_set_caption", "true");
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals("disable", actionId)) {
            // Refreshes after the disable dialog closes, whatever data it returns.
            this.getView().invokeOperation("refresh");
        }
        if (HRStringUtils.equals("new", actionId) || HRStringUtils.equals(actionId, "modify") || "importroleplan".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // A returned saveandadd opens another new-role form; in all three action cases the
            // bill list is refreshed afterwards.
            if (returnData != null && HRStringUtils.equals("saveandadd", returnData.toString())) {
                showNewProjectRoleForm();
            }
            BillList billList = this.getView().getControl("billlistap");
            billList.refresh();
        }
    }

    private Object getCurrentNodeId() {
        ListView view = (ListView) this.getView();
        ITreeListView treeListView = view.getTreeListView();
        // Returns null when the list has no tree, when no node is selected, or when the node id is
        // not found in haos_projteambaseinfo.
        if (treeListView != null) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_projteambaseinfo");
            Object currentNodeId = treeListView.getTreeModel().getCurrentNodeId();
            if (currentNodeId == null) {
                return null;
            }
            boolean exists = helper.isExists(currentNodeId);
            if (exists) {
                return currentNodeId;
            }
        }
        return null;
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 标记打开来源为详情
        this.getView().getFormShowParameter().setCustomParam("source", "detail");
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // These flags are set on every bill form opened from the list, matching those that
        // showProjectRoleForm sets.
        e.getParameter().setCustomParam("ue_param", "true");
        // 强制设置单据标题
        e.getParameter().setCustomParam("force_set_caption", "true");
    }

    /**
     * Shared logger, used by checkCurNodeIsProjectTeam to record the service result and failures.
     */
    protected static final Log logger = LogFactory.getLog(ProjectRoleListPlugin.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "enable_donothing":
                // The list is refreshed when enabling succeeds fully or for at least one row; a
                // null result leaves it unchanged.
                if (afterDoOperationEventArgs.getOperationResult() != null && (afterDoOperationEventArgs.getOperationResult().isSuccess() || !CollectionUtils.isEmpty(afterDoOperationEventArgs.getOperationResult().getSuccessPkIds()))) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }
}
