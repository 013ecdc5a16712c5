/*
 * Edit page for a project role. When the page opens on an existing record, it passes that record's
 * primary key and a fixed entity type id to the form as custom parameters. After binding, the page
 * caption becomes the localized prefix, a dash and the role name, and the updated show parameter
 * is cached. Only the parent field gets an F7 listener. Its picker is titled with a localized
 * collaborating-role caption.
 */
package kd.hrmp.hbpm.formplugin.web.projectrole;

import java.util.EventObject;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbpm.common.constants.ProjectRoleConstants;

/**
 * @Description: 项目角色编辑页基础资料编辑
 */
public class ProjectRoleBasedataEdit extends HRDataBaseEdit implements BeforeF7SelectListener, ProjectRoleConstants {

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        BillShowParameter source = (BillShowParameter)args.getSource();
        // The parameters are added only for an existing record; a new record has no primary key to
        // pass.
        if (!ObjectUtils.isEmpty(source.getPkId())) {
            source.setCustomParam("currentObjectPKId", source.getPkId());
            source.setCustomParam("hbss_entitytype_id", "20210");
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置当前界面的标题
        String prefix = ResManager.loadKDString("关联关系", "ProjectRoleBasedataEdit_0", "hrmp-hbpm-formplugin");
        String projectName = getModel().getDataEntity().getString("name");
        getView().getFormShowParameter().setCustomParam("caption",prefix+ "-" +projectName);
        // Caching the show parameter keeps the new caption parameter for later requests on this
        // page.
        getView().cacheFormShowParameter();
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

        Stream<String> controlListener = Stream.of("parent");
        controlListener.forEach(propertyName->{
            Control parent = this.getView().getControl(propertyName);
            // Only a parent control that is a basedata editor gets the listener; any other control
            // is skipped.
            if(parent instanceof BasedataEdit){
                ((BasedataEdit)parent).addBeforeF7SelectListener(this);
            }
        });
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propertyName = evt.getProperty().getName();
        // The cast assumes a list-based picker. Only parent is registered, and it is the only
        // field whose caption changes.
        ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
        if ("parent".equals(propertyName)) {
            String caption = ResManager.loadKDString("协作角色", "ProjectRoleBasedataEdit_1", "hrmp-hbpm-formplugin");
            listShowParameter.setCaption(caption);
        }

    }
}
