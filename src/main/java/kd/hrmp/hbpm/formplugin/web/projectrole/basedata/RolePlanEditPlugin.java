/*
 * Edits a project-role plan (hbpm_roleplan) whose entry roleentryentity lists roles. The donothing
 * operation opens a modal multi-select lookup, and the chosen primary keys come back in
 * closedCallBack under action id "add_role" as new entry rows. Ticking isdefaultplan when another
 * default plan exists asks whether that plan should stop being default; cancelling unticks the box
 * again. Ticking ismainhead on a row clears the flag on another row.
 */
package kd.hrmp.hbpm.formplugin.web.projectrole.basedata;

import java.text.MessageFormat;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbpm.common.constants.ProjectRoleConstants;

public class RolePlanEditPlugin extends HRDataBaseEdit implements ProjectRoleConstants {
    private static final String DEFAULT_PLAN = "defaultPlan";
    /**
     * Shared by all instances, bound to hbpm_roleplan and used only by getDefaultPlan.
     */
    private static final HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_roleplan");
    private static final String IS_MAIN_HEAD = "ismainhead";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A plan not yet saved has id 0. For such a plan, the row at index 0 of roleentryentity is
        // deleted after binding.
        long id = (Long)getModel().getValue("id");
        if (id == 0){
            getModel().deleteEntryRow("roleentryentity", 0);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // donothing serves only as a trigger that opens the role library as a lookup list. Nothing
        // here cancels the operation itself.
        if (HRStringUtils.equals(operateKey, "donothing")) {
            String caption = ResManager.loadKDString("项目角色模板", "RolePlanEditPlugin_0", "hrmp-hbpm-formplugin", new Object[0]);
            ListShowParameter listFormShowParameter = new ListShowParameter();//单据列表界面通用的打开参数
            OpenStyle openStyle = listFormShowParameter.getOpenStyle();//打开方式
            openStyle.setShowType(ShowType.Modal);//在Modal中打开
            StyleCss styleCss = new StyleCss();//样式
            styleCss.setHeight("620px");
            styleCss.setWidth("960px");
            openStyle.setInlineStyleCss(styleCss);
            listFormShowParameter.setLookUp(true);
            listFormShowParameter.setShowTitle(false);
            listFormShowParameter.setMultiSelect(true);
            listFormShowParameter.setBillFormId("hbpm_rolelibrary");
            listFormShowParameter.setFormId("bos_listf7");//列表界面标识
            listFormShowParameter.setCaption(caption);//界面标题
            // Only enabled role-library entries whose otclassify equals 1020 are offered, the same
            // value getDefaultPlan filters plans on.
            QFilter filter = new QFilter("otclassify", "=", 1020L).and("enable", "=", "1");
            listFormShowParameter.getListFilterParameter().setFilter(filter);
            // The selection returns through closedCallBack with action id "add_role".
            listFormShowParameter.setCloseCallBack(new CloseCallBack(this, "add_role"));
            getView().showForm(listFormShowParameter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (HRStringUtils.equals("isdefaultplan", name)) {
            boolean isDefaultPlan = (boolean) this.getModel().getValue("isdefaultplan");
            if (isDefaultPlan) {
                // Only ticking the box can prompt; unticking does nothing. When no other default
                // plan exists, the box stays ticked without a prompt.
                DynamicObject plan = getDefaultPlan();
                if (plan != null) {
                    // The callback id DEFAULT_PLAN lets confirmCallBack recognise this dialog.
                    ConfirmCallBackListener listener = new ConfirmCallBackListener(DEFAULT_PLAN, this);
                    String msg = MessageFormat.format(ResManager.loadKDString("目前已存在默认方案“{0}”，是否把它设置为非默认方案？", "RolePlanEditPlugin_1", "hrmp-hbpm-formplugin", new Object[0]),plan.getString("name"));
                    getView().showConfirm(msg,MessageBoxOptions.OKCancel,listener);
                }
            }
        } else if (HRStringUtils.equals(IS_MAIN_HEAD, name)) {
            mainHead();
        }
    }


    // 唯一主负责人校验
    private void mainHead() {
        DynamicObjectCollection entry = this.getModel().getEntryEntity("roleentryentity");
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("roleentryentity");
        // Reads the flag of the row being edited. Only when it is now ticked are the other rows
        // scanned.
        boolean currentIsMainHead = this.getModel().getEntryRowEntity("roleentryentity", currentRowIndex)
                .getBoolean(IS_MAIN_HEAD);
        if (currentIsMainHead) {
            int rowCount = getModel().getEntryRowCount("roleentryentity");
            for (int i = 0; i < rowCount; i++) {
                if (i != currentRowIndex) {
                    DynamicObject dynamicObject = entry.get(i);
                    boolean isMainHead = dynamicObject.getBoolean(IS_MAIN_HEAD);
                    // Only the first other ticked row is cleared, and then the loop returns. For
                    // example, if row 2 was the main head and the user ticks row 0, the loop skips
                    // row 0, clears row 2 and refreshes the entry.
                    if (isMainHead) {
                        dynamicObject.set(IS_MAIN_HEAD, "0");
                        this.getView().updateView("roleentryentity");
                        return;
                    }
                }
            }
        }
    }

    /**
     * 获取项目角色模板下的默认方案
     */
    private DynamicObject getDefaultPlan() {
        // The plan being edited is excluded by its id, so ticking the box on the current default
        // plan finds no conflict. Only id, name and isdefaultplan are loaded.
        QFilter filter = new QFilter("enable", "=", "1")
            .and(new QFilter("otclassify", "=", 1020L))
            .and(new QFilter("isdefaultplan", "=", "1"))
            .and(new QFilter("id", "!=", getModel().getValue("id")));
        return helper.queryOne("id,name,isdefaultplan", filter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only cancellation on this dialog is handled, by setting isdefaultplan back to false; OK
        // changes nothing here.
        if (HRStringUtils.equals(callBackId, DEFAULT_PLAN) && MessageBoxResult.Cancel.equals(result)) {
            getModel().setValue("isdefaultplan",false);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("add_role".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // With no returned selection, or an empty one, the entry is left unchanged.
            if (null!= returnData && returnData.size() >0 ){
                Object[] roleIds = returnData.getPrimaryKeyValues();
                AbstractFormDataModel model = (AbstractFormDataModel) getModel();
                // The batch insert runs between beginInit and endInit, and updateView afterwards
                // redraws the entry with the new rows.
                model.beginInit();
                TableValueSetter vs = new TableValueSetter();
                vs.addField("role");
                // Each selected primary key becomes one row that fills only the role field; for
                // example, three selected roles append three rows.
                for (Object roleId : roleIds) {
                    vs.addRow(new Object[]{roleId});
                }
                model.batchCreateNewEntryRow("roleentryentity", vs);
                model.endInit();
                this.getView().updateView("roleentryentity");
            }
        }
    }
}
