/*
 * Shows the name and number of one project role in a dynamic form. After data binding, it reads
 * the role's primary key from the custom parameter "currentObjectPKId", loads that record from
 * hbpm_projectroles and copies its name and number into two labels.
 */
package kd.hrmp.hbpm.formplugin.web.projectrole;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * @Description 项目角色关联信息界面插件
 */
public class ProjectRoleRelateInfoPlugIn extends HRDynamicFormBasePlugin implements ClickListener {

    private static final String PROJECTROLES_LIST_FORMID = "hbpm_projectroles";

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        fillProjectRoleBaseInfo();
    }

    private void fillProjectRoleBaseInfo() {
        Object currentRoleId = this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PROJECTROLES_LIST_FORMID);
        // queryOne looks the record up by primary key. When nothing matches, the method returns
        // early and both labels keep the text they already had.
        DynamicObject projectRoleDynObj = serviceHelper.queryOne(currentRoleId);
        if (projectRoleDynObj == null) {
            return;
        }
        Label lblName = this.getView().getControl("lblname");
        lblName.setText(projectRoleDynObj.getString("name"));
        Label lblNumber = this.getView().getControl("lblnumber");
        lblNumber.setText(projectRoleDynObj.getString("number"));
    }
}
