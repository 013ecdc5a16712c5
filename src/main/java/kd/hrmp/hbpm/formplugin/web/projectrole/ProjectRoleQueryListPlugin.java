/*
 * Lists the project roles of one project team, whose id comes from the currentObjectPKId custom
 * parameter, and lets the user add roles to it. After the newprojectrole operation, a modal role
 * form opens with that team preset. When it closes, a save refreshes the list, and a save-and-new
 * refreshes it and runs newprojectrole again, so the form reopens until the user closes it another
 * way.
 */
package kd.hrmp.hbpm.formplugin.web.projectrole;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class ProjectRoleQueryListPlugin extends HRDataBaseList {

    /**
     * Action id of the new-role modal's close callback, checked in closedCallBack.
     */
    public static final String CLOSE_CALLBACK_KEY_NEW_ROLE = "close_callback_relate_info_new";
    /**
     * Source value passed to the role form when it is opened from this list.
     */
    public static final String OPEN_FROM_PROJECT_TEAM_RELATE_INFO = "relate_info_new";
    private static final String OP_KEY_NEW_ROLE = "newprojectrole";

    //新增角色页面保存成功
    public static final String RETURN_DATA_ACTION_SAVE_SUCCESS = "new_success";
    //新增角色页面保存并新增成功
    public static final String RETURN_DATA_ACTION_SAVE_AND_NEW = "save_new_Success";

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object projectTeamid = formShowParameter.getCustomParam("currentObjectPKId");
        // Without a team id no team filter is added; a value that is not numeric makes
        // Long.parseLong throw.
        if (!HRObjectUtils.isEmpty(projectTeamid)) {
            // The value is parsed through toString, so both the String "1001" and the Long 1001
            // become 1001.
            long id = Long.parseLong(projectTeamid.toString());
            setFilterEvent.getQFilters().add(new QFilter("projteam.id", QCP.equals, id));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (OP_KEY_NEW_ROLE.equals(operateKey)) {
            // The form opens after the operation runs, without checking its result.
            showNewRoleForm();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Null return data, or any value other than the two constants, leaves the list as it is.
        if (CLOSE_CALLBACK_KEY_NEW_ROLE.equals(actionId) && returnData != null) {
            if (RETURN_DATA_ACTION_SAVE_SUCCESS.equals(returnData.toString())) {
                this.getView().invokeOperation("refresh");
            } else if (RETURN_DATA_ACTION_SAVE_AND_NEW.equals(returnData.toString())) {
                this.getView().invokeOperation("refresh");
                this.getView().invokeOperation(OP_KEY_NEW_ROLE);
            }
        }
    }

    private void showNewRoleForm() {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("hbpm_projectrolesdetail");

        showParameter.setCustomParam("source", OPEN_FROM_PROJECT_TEAM_RELATE_INFO);
        // The team id is passed on as received, without parsing.
        showParameter.setCustomParam("projteam", this.getView().getFormShowParameter().getCustomParam("currentObjectPKId"));
        showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALLBACK_KEY_NEW_ROLE));
        this.getView().showForm(showParameter);
    }

}
