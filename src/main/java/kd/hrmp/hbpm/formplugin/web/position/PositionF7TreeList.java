/*
 * Position tree F7 list built on the admin-org tree list. Before opening, it limits positions to
 * org ids supplied by an extension service. It always includes child orgs and can root the tree at
 * one org passed as a custom parameter. The query date is read from the effectdate field. When the
 * form opens with showEnableDate set to 1, the date is set to positionChartDate and the field is
 * locked.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.ext.PositionF7TreeOrgTreeIdsServiceExt;

/*
 * 岗位树F7控件
 */
public class PositionF7TreeList extends PositionOrgTreeList {
	private static final Log logger = LogFactory.getLog(PositionF7TreeList.class);

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		PositionF7TreeOrgTreeIdsServiceExt serviceExt = PositionF7TreeOrgTreeIdsServiceExt.getInstance();
		List<Long> idList = serviceExt.getPositionF7TreeOrgIds();
		// A null id list means no limit; an empty list still produces an in filter.
		if (idList != null) {
			QFilter qFilter = new QFilter("adminorg.id", "in", idList);
			// The filter is passed as a serialized string in the bizQFilterKey custom parameter.
			e.getFormShowParameter().getCustomParams().put("bizQFilterKey", qFilter.toSerializedString());
		}
	}

	@Override
	public boolean isInCludeChild() {
		// 快速过滤条件和查询过滤条件都勾选下级组织
		return true;
	}

	@Override
	protected QFilter getBizRootTreeFilter() {
		Object adminOrgId = this.getView().getFormShowParameter().getCustomParam("adminorg.id");
		// A non-empty adminorg.id custom parameter is parsed from its string form, so both a
		// number and a numeric string work; otherwise no root filter applies.
		if (!HRObjectUtils.isEmpty(adminOrgId))
			return new QFilter("adminorg.id", "=", Long.parseLong(String.valueOf(adminOrgId)));
		else
			return null;
	}

	@Override
	protected Date getDateParam() {
		// Before the model has data, there is no effectdate to read.
		if (this.getModel().isDataLoaded()) {
			return (Date) this.getModel().getValue("effectdate");
		}
		return null;
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Any failure while presetting the date is only logged, and binding goes on.
		try {
			String showEnableDate = this.getView().getFormShowParameter().getCustomParam("showEnableDate");
			String date = this.getView().getFormShowParameter().getCustomParam("positionChartDate");
			if (HRStringUtils.isNotEmpty(showEnableDate) && HRStringUtils.equals("1", showEnableDate)) {
				this.getModel().setValue("effectdate", date);
				this.getView().setEnable(Boolean.FALSE, 
						new String[] { "effectdate" });
			}
		} catch (Exception exception) {
			logger.error(exception.getMessage());
		}
	}
}
