/*
 * Position list sorted by admin org, position type and leader flag, with pre-generated rows
 * hidden.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @Description: 岗位管理列表
 */
public class PositionList extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // 排序
        String newOrderBy = "adminorg.id asc,positiontype.id asc,isleader asc";
        setFilterEvent.setOrderBy(newOrderBy);
        // 不显示 预生成状态的 数据
        setFilterEvent.getQFilters().add(new QFilter("createmode", "!=", "3"));
        String showfuture = this.getView().getFormShowParameter().getCustomParam("showfuture");
        String billformId = this.getView().getFormShowParameter().getCustomParam("billFormId");
        // Rows with datastatus 0 stay visible only when showfuture is true or billFormId is
        // homs_positionhis; e.g. with both parameters absent, they are hidden.
        if (!HRStringUtils.equals(showfuture, "true")
                && !HRStringUtils.equals("homs_positionhis", billformId)) {
            setFilterEvent.getQFilters().add(new QFilter("datastatus", "!=", "0"));// 全部tab不显示 0 数据，取得是 预生成的 岗位数据
        }
    }
}
