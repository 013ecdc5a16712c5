/*
 * Edit form that turns a chosen role plan into numbered project role entries. Choosing a plan
 * clears entryentity, then fills one row per plan role with its name, role type and main-head
 * flag. Numbers for all rows are then taken from the coding rule. The rule state lives in a
 * ProjectRoleCodeRuleModel, held in a field and mirrored as JSON in the page cache, so a later
 * request can restore it. Before saving, the selected team's org and the rows' current numbers are
 * written into that model. After a successful save a flag is cached. When the plan changes or the
 * page is released, held numbers are recycled, and the call passes whether that flag is absent.
 * The F7 pickers for plan and team are filtered here as well.
 */
package kd.hrmp.hbpm.formplugin.web.projectrole;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbpm.business.service.projectrole.ProjectRoleBusiness;
import kd.hrmp.hbpm.business.utils.PRJRoleUtils;
import kd.hrmp.hbpm.business.utils.ProjectRoleCodeRuleHelper;
import kd.hrmp.hbpm.common.constants.ProjectRoleConstants;
import kd.hrmp.hbpm.common.model.ProjectRoleCodeRuleModel;

public class ImportRolePlanEditPlugin extends HRDataBaseEdit implements BeforeF7SelectListener, ProjectRoleConstants{
	/**
	 * Page-cache key for the model JSON. getCodeRuleModel reads it; getCodeRuleModel,
	 * getAndCacheNumber and updateCodeRuleModel write it.
	 */
	private static final String CODE_RULE_MODEL = "paln_role_code_rule_model";
	/**
	 * Page-cache key whose presence alone marks a successful save; its stored value is never read.
	 */
	private static final String SAVE_OP_SUCCESS = "new_role_With_role_plan_success";
	/**
	 * Copy held by this instance; it stays null until getCodeRuleModel restores or creates it.
	 */
	private ProjectRoleCodeRuleModel codeRuleModel;

	// 初始事件

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit basedataEdit = getView().getControl("roleplan");
		BasedataEdit projTeamBD = getView().getControl("projteam");

		// Registering this plugin on both pickers lets beforeF7Select add the plan and team
		// filters.
		basedataEdit.addBeforeF7SelectListener(this);
		projTeamBD.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 初始化
		getCodeRuleModel();
	}


	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Long id = getModel().getDataEntity().getLong("id");
		// A record not yet saved has id 0. Its entry starts empty, so rows come only from a chosen
		// plan.
		if (id == 0L) {
			getModel().deleteEntryData("entryentity");
		}
		// 方案拟定日期
		getModel().setValue("design", new Date());

		// Clearing the change flag keeps the emptied entry and the default date from counting as
		// unsaved edits.
		getModel().setDataChanged(false);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		String customParam = getView().getFormShowParameter().getCustomParam("projteam");
		// A team id passed by the opening page preselects projteam.
		if (HRStringUtils.isNotEmpty(customParam)) {
			getModel().setValue("projteam", customParam);
		}

		getView().getFormShowParameter().setCustomParam("customHREntityNumber", "hbpm_projectrolesdetail");
		getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if (HRStringUtils.equals("roleplan", name)) {
			DynamicObject roleplan = getModel().getDataEntity().getDynamicObject("roleplan");
			getModel().deleteEntryData("entryentity");
			// The entry is always rebuilt from scratch. Clearing the plan leaves it empty, so
			// handleNumber only recycles.
			if(!HRObjectUtils.isEmpty(roleplan)) {
				addInfoToEntry(roleplan);
			}
			handleNumber();
		} else if ("design".equals(name)) {
			// The effective start date follows the plan design date.
			getModel().setValue("bsed", getModel().getValue("design"));
		} else if ("projteam".equals(name)) {
		}
	}

	/**
	 * Adds one row per plan role and fills the rows by index. This relies on the entry having just
	 * been emptied, so the new rows start at index 0. For example, a plan with three roles fills
	 * rows 0, 1 and 2.
	 */
	private void addInfoToEntry(DynamicObject roleplan) {
		// 获取模板的角色
		DynamicObjectCollection rolePlanCollection = roleplan.getDynamicObjectCollection("roleentryentity");
		if (rolePlanCollection != null && rolePlanCollection.size() > 0) {
			int count = rolePlanCollection.size();
			getModel().batchCreateNewEntryRow("entryentity", count);
			// 循环填入分录
			for (int index = 0; index < count; index++) {
				DynamicObject role = rolePlanCollection.get(index).getDynamicObject("role");
				ILocaleString name = role.getLocaleString("name");
				String isMainHead = rolePlanCollection.get(index).getString("ismainhead");

				getModel().setValue("planname", name, index);
				// An ismainhead value of "1" picks the main-head role type; any other value picks
				// the other type.
				getModel().setValue("rolestype", ProjectRoleBusiness.getRoleTypeDynByMainHead("1".equals(isMainHead)), index);
				// 这里代表是不是负责人角色，需要和角色类型做区分
				getModel().setValue("isdutypers",isMainHead,index);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		// Records the current org and row numbers in the model before the save runs.
		if (HRStringUtils.equals("btnsave", source.getOperateKey())) {
			getModel().setDataChanged(false);
			// 收集当前信息
			updateCodeRuleModel();
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if ("btnsave".equals(args.getOperateKey())) {
			// Only a successful result sets the cached flag that isSaveSuccess checks.
			cacheOpResult(args.getOperationResult());
		}
	}

	/**
	 * 缓存操作结果
	 *
	 * @param operationResult
	 */
	private void cacheOpResult(OperationResult operationResult) {
		if (operationResult.isSuccess()) {
			getView().getPageCache().put(SAVE_OP_SUCCESS, "true");
		}
	}

	/**
	 * 基础数据过滤
	 *
	 * @param beforeF7SelectEvent
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String propertyName = beforeF7SelectEvent.getProperty().getName();
		if ("roleplan".equals(propertyName)) {
			// Plan choices are limited to otclassify 1020.
			beforeF7SelectEvent.getCustomQFilters().add(new QFilter("otclassify","=",1020L));
		} else if ("projteam".equals(propertyName)) {
			// Team choices are limited by a permission filter built for the projteam field of the
			// role detail entity.
			QFilter proRoleCoopOrgPermFilter = PRJRoleUtils.getProRoleCoopOrgPermFilter("homs", "hbpm_projectrolesdetail", "projteam");
			beforeF7SelectEvent.getCustomQFilters().add(proRoleCoopOrgPermFilter);
		}
	}

	// 生命周期事件

	@Override
	public void pageRelease(EventObject e) {
		// Numbers held by this page are recycled on close, with true passed when no successful
		// save was recorded.
		recycleNumber();
	}

	// 私有方法

	private void handleNumber(){
		// 清除编码
		recycleNumber();
		// 分录为空直接返回
		if (isEntryEmpty()) {
			// With no rows nothing is allocated; the numbers held earlier were already recycled
			// above.
			return;
		}
		// 内存中设置分录编号
		setNumberVal();
		// 设置编号控制
		setNumberControlState();
	}

	/**
	 * 回收编号
	 */
	private void recycleNumber() {
		// Passes true while no save has succeeded on this page, and false after one has.
		ProjectRoleCodeRuleHelper.recycleNumber(getCodeRuleModel(), !isSaveSuccess());
	}

	private void setNumberVal() {
		ProjectRoleCodeRuleModel codeRuleModel = getCodeRuleModel();
		// 编号规则存在则填入默认值
		if (ProjectRoleCodeRuleHelper.isExist(codeRuleModel)) {
			int rowCount = getModel().getEntryEntity("entryentity").getRowCount();
			// Requests exactly one number per row and assigns them by index; three rows take a
			// batch of three. The row loop assumes the batch has at least rowCount entries.
			// Without a coding rule, plannumber is left untouched.
			String[] batchNumber = getAndCacheNumber(codeRuleModel, rowCount);
			for(int i = 0; i < rowCount; i++) {
				getModel().setValue("plannumber",batchNumber[i],i);
			}
		}
	}

	private void setNumberControlState() {
		// Row numbers can be edited by hand only when the rule allows modification.
		if (ProjectRoleCodeRuleHelper.isModify(getCodeRuleModel())) {
			setPlanNumberEnable(true);
		} else {
			setPlanNumberEnable(false);
		}

	}

	private void setPlanNumberEnable(boolean enable) {
		int rowCount = getModel().getEntryEntity("entryentity").getRowCount();
		for (int i = 0; i < rowCount;i++) {
			getView().setEnable(enable,i,new String[]{"plannumber"});
		}
	}

	/**
	 * 获取编号并缓存
	 * @param codeRuleModel
	 * @param rowCount
	 */
	private String[] getAndCacheNumber(ProjectRoleCodeRuleModel codeRuleModel,int rowCount) {
		String[] batchNumber = ProjectRoleCodeRuleHelper.getBatchNumber(codeRuleModel, rowCount);
		// The numbers are stored in the model and cached immediately, so a later recycle in
		// another request knows which numbers this page holds.
		codeRuleModel.setNumbers(batchNumber);
		getView().getPageCache().put(CODE_RULE_MODEL,SerializationUtils.toJsonString(codeRuleModel));
		return batchNumber;
	}

	private void updateCodeRuleModel() {
		ProjectRoleCodeRuleModel model = getCodeRuleModel();
		// Org of the selected team, read through a dotted path; it is null when no team is chosen.
		String orgId = getModel().getDataEntity().getString("projteam.org.id");
		model.setOrgId(orgId);
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
		// Numbers in row order as they stand now, including any hand edits or blanks.
		String[] currentNumbers = entryEntity.stream().map(row -> row.getString("plannumber"))
				.toArray(String[]::new);
		model.setCurrentNumbers(currentNumbers);
		getView().getPageCache().put(CODE_RULE_MODEL, SerializationUtils.toJsonString(model));
	}

	/**
	 * Resolves the model in a fixed order: the field first, then the page-cache JSON. Failing
	 * both, it creates a new model with entity hbpm_projectrolesdetail, org "0" and no numbers,
	 * and caches it at once.
	 */
	private ProjectRoleCodeRuleModel getCodeRuleModel() {
		if (codeRuleModel != null) {
			return codeRuleModel;
		}
		String modelJsonStr = getView().getPageCache().get(CODE_RULE_MODEL);
		if (StringUtils.isNotEmpty(modelJsonStr)) {
			codeRuleModel = SerializationUtils.fromJsonString(modelJsonStr,
					ProjectRoleCodeRuleModel.class);
		} else {
			codeRuleModel = new ProjectRoleCodeRuleModel();
			codeRuleModel.setEntityNumber("hbpm_projectrolesdetail");
			codeRuleModel.setOrgId("0");
			codeRuleModel.setNumbers(null);
			getView().getPageCache().put(CODE_RULE_MODEL,SerializationUtils.toJsonString(codeRuleModel));
		}
		return codeRuleModel;
	}

	// 状态判断

	private boolean isEntryEmpty() {
		return getModel().getEntryEntity("entryentity").getRowCount() == 0;
	}

	private boolean isSaveSuccess() {
		return getView().getPageCache().get(SAVE_OP_SUCCESS) != null;
	}


}
