/*
 * Adjusts a list of position change messages in five ways. It clears the default value of the org
 * filter column once per page and sorts newest first. It passes the current app id to operations
 * and refreshes the list after a successful retry send. When a message is opened, its number is
 * appended to the caption. A page-cache flag named first keeps the filter reset from running again
 * once it has been done.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import java.util.List;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbpm.business.domain.repository.position.HBPMMsgRepository;

public class PositionChangeMsgListPlugin extends HRDataBaseList {

    public void filterContainerInit(FilterContainerInitArgs args) {
        String isFirst = getPageCache().get("first");
        // Once the flag is stored as false, the org default has already been cleared for this
        // page, so later filter initialisations keep whatever the user chose.
        if (isFirst != null && HRStringUtils.equals(isFirst, "false")) {
            return;
        }
        List<FilterColumn> columnList = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : columnList) {
            String fieldName = filterColumn.getFieldName();
            // 方案组织
            if (HRStringUtils.equals(fieldName, "org.name")) {
                filterColumn.setDefaultValue("");
                // The flag is set only when the org.name column is found; without that column the
                // loop runs again on each initialisation.
                getPageCache().put("first", "false");
                return;
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // id desc orders messages that share a change time, so their order is the same on every
        // query.
        String orderby = "changetime desc,id desc";
        setFilterEvent.setOrderBy(orderby);
    }


    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        super.beforeDoOperation(beforeDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) beforeDoOperationEventArgs.getSource();
        String appId = this.getView().getFormShowParameter().getAppId();
        // Operation code can read the calling app's id from the currbizappid variable.
        formOperate.getOption().setVariableValue("currbizappid", appId);
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals(operateKey, "retrysend")) {
            List<Object> successList = args.getOperationResult().getSuccessPkIds();
            // The list is reloaded only if at least one message was resent successfully; e.g. 0
            // successes out of 3 leaves the view untouched.
            if (successList != null && successList.size() > 0) {
                ListView listView = (ListView) getView();
                listView.refresh();
            }
        }
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter parameter = e.getParameter();
        Object pkId = parameter.getPkId();
        if (pkId == null) {
            return;
        }
        // queryMsgById takes a Long, so the bill key is cast to one.
        DynamicObject positionChangeMsgDyn = HBPMMsgRepository.getInstance().queryMsgById((Long) pkId);
        if (Objects.nonNull(positionChangeMsgDyn)) {
            // The caption becomes the list caption, a hyphen, then the message number; if no
            // message is found, the default caption stays.
            e.getParameter().setCaption(this.getView().getFormShowParameter().getCaption() + "-" + positionChangeMsgDyn.getString("number"));
        }
    }
}
