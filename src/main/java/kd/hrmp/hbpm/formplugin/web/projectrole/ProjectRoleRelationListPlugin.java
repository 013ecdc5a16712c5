/*
 * Narrows a related-records list to one project role. setFilter takes the role id passed in the
 * custom parameter "currentObjectPKId" and checks that an hbpm_dutyworkroles record with that id
 * exists. It then limits rows to that role's position and leaves out the administrative reporting
 * type. Separately, filterColumnSetFilter narrows the options offered by the reporting-type filter
 * column.
 */
package kd.hrmp.hbpm.formplugin.web.projectrole;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbpm.business.domain.repository.position.ReportingrelationQueryRepository;

/**
 * @Description 项目角色关联信息列表插件
 */
public class ProjectRoleRelationListPlugin extends HRDataBaseList {
    private final static Log logger = LogFactory.getLog(ProjectRoleRelationListPlugin.class);

    @Override
    public void filterColumnSetFilter(SetFilterEvent args){
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        // Any field name containing "reportingtype" matches, not only an exact name. Only options
        // whose orgteamtype.fbasedataid equals 1020 are then offered.
        if (fieldName != null && fieldName.contains("reportingtype")) {
            args.getCustomQFilters().add(new QFilter("orgteamtype.fbasedataid", "=", 1020L));
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // 从界面自定义参数获取选中的项目角色ID
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object currentObjectId = formShowParameter.getCustomParam("currentObjectPKId");
        if (Objects.nonNull(currentObjectId)){
            if (logger.isInfoEnabled()) {
                String logStr = "ProjectRoleRelationListPlugin currentObjectId:" + currentObjectId;
                logger.info(logStr);
            }
            // The parameter must be numeric text or a number, otherwise Long.parseLong throws
            // NumberFormatException.
            long proRoleId = Long.parseLong(currentObjectId.toString());

            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_dutyworkroles");
            QFilter idFilter = new QFilter("id", "=", proRoleId);
            QFilter[] idFilterArray = {idFilter};
            DynamicObject dutyWorkRoleDyn = serviceHelper.queryOne("id", idFilterArray);
            // An id with no matching record adds no filter at all, so the list is not narrowed.
            if (ObjectUtils.isEmpty(dutyWorkRoleDyn)) {
                return;
            }
            // 排除汇报类型为1010的数据
            QFilter typeFilter =  new QFilter("reportingtype", "!=", ReportingrelationQueryRepository.ADMINISTRATIVE_TYPE);
            // The loaded id equals proRoleId, so the lookup above serves only as an existence
            // check.
            event.getQFilters().add(new QFilter("role.position.id", "=", dutyWorkRoleDyn.getLong("id")));
            event.getQFilters().add(typeFilter);
        }
    }
}
