/*
 * Edit-page plugin for positions that, after data binding, hands the form model and view to
 * JobLevelGradeRangeUtil to apply its job level and grade range handling.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import java.util.EventObject;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;
import kd.hrmp.hbpm.business.utils.JobLevelGradeRangeUtil;

/**
 * @Description: 岗位编辑页面初始插件
 */
public class PositionInit extends HRCoreBaseBillEdit {

    @Override
    public void afterBindData(EventObject e) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        JobLevelGradeRangeUtil.getInstance().afterBindData(model, this.getView());
    }
}
