/*
 * Intercepts the save of the disable-info dialog so that nothing is saved here. It collects the
 * change reason id, the effective date and the description, and returns them to the opening view.
 * It then runs the parent's disabledonothing operation with the same values passed as operation
 * variables. The dialog closes when that operation succeeds fully or for some rows, and stays open
 * showing the result when no row succeeds.
 */
package kd.hrmp.hbpm.formplugin.web.projectrole;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hrmp.hbpm.common.constants.ProjectRoleConstants;

/**
 * @description: 项目角色禁用
 */
public class ProjectRoleDisablePlugin extends HRDynamicFormBasePlugin implements ProjectRoleConstants {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if (HRStringUtils.equals("save", operate.getOperateKey())) {
            // Cancelling stops the dialog's own save; the collected values are handed to the
            // parent instead.
            args.setCancel(true);
            // 组装禁用信息并返回父页面
            Map<String, Object> map = new HashMap<>();
            DynamicObject changeReason = getModel().getDataEntity().getDynamicObject("changereason");
            // A blank reason is sent as 0, so this key never holds null and the operation variable
            // later reads "0".
            map.put("changereason", changeReason == null ? 0L : changeReason.getLong("id"));
            // The date is sent as milliseconds since the epoch, so the parent receives a number,
            // not a formatted date; a blank date is sent as null.
            Date bsedDate = getModel().getDataEntity().getDate("bsed");
            map.put("bsed", bsedDate == null ? null : bsedDate.getTime());
            map.put("changedesc", getModel().getDataEntity().getLocaleString("changedesc"));
            this.getView().returnDataToParent(map);

            // Read back from the map, bsed is either null or a Long of milliseconds; null becomes
            // an empty variable, and a value such as the Long 1000 becomes the string "1000".
            Object bsed = map.get("bsed");
            OperateOption operateOption = OperateOption.create();
            // The changereason key is always filled above, so the "" default is never used; the
            // Long id is passed as its decimal string.
            operateOption.setVariableValue("changereason", map.getOrDefault("changereason", "").toString());
            if (HRObjectUtils.isEmpty(bsed)) {
                operateOption.setVariableValue("bsed", "");
            } else {
                operateOption.setVariableValue("bsed", bsed.toString());
            }
            // The locale string is serialized to JSON so that all its language values travel in
            // one string variable.
            operateOption.setVariableValue("changedesc", JSON.toJSONString(map.getOrDefault("changedesc", "")));
            //1030代表禁用操作
            operateOption.setVariableValue("changetype", "1030");
            // The operation runs on the parent view and reads the variables set above; its result
            // decides whether the dialog closes.
            OperationResult operationResult = this.getView().getParentView().invokeOperation("disabledonothing", operateOption);
            // 执行禁用操作，成功之后关闭页面
            if (operationResult.isSuccess()) {
                getView().close();
            } else if (!CollectionUtils.isEmpty(operationResult.getSuccessPkIds())) {
                // 存在禁用失败数据时，展示操作结果
                this.getView().showOperationResult(operationResult);
                getView().close();
            } else {
                // No row succeeded, so the dialog stays open with the result and the user can edit
                // and save again.
                this.getView().showOperationResult(operationResult);
            }
        }
    }
}
