/*
 * Drives the project-role detail form through several page modes chosen by the custom parameter
 * "source": plain view, modify, cooperation change, new, and related-info new. afterBindData sets
 * view state, visibility and defaults for each mode; in cooperation mode it loads the stored
 * reporting relations into entryentity and caches a signature of them, which checkCoopInfoChg
 * later compares to refuse unchanged saves. beforeDoOperation validates entry rows and refreshes
 * the code-rule model in the page cache. afterDoOperation records success, notifies the parent and
 * saves attachments. On page release, that cached model and the success flag decide how the
 * reserved number is recycled.
 */
package kd.hrmp.hbpm.formplugin.web.projectrole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbpm.business.domain.repository.position.ReportingrelationQueryRepository;
import kd.hrmp.hbpm.business.service.projectrole.ProjectRoleBusiness;
import kd.hrmp.hbpm.business.utils.PRJRoleUtils;
import kd.hrmp.hbpm.business.utils.ProjectRoleCodeRuleHelper;
import kd.hrmp.hbpm.common.constants.ProjectRoleConstants;
import kd.hrmp.hbpm.common.model.ProjectRoleCodeRuleModel;

/**
 * @Description : 项目角色详情页面
 */
public class ProjectRoleFormEditPlugin extends HRDataBaseEdit implements ProjectRoleConstants, BeforeF7SelectListener {

    /**
     * Resource project passed to every ResManager.loadKDString call in this class, for captions
     * and error messages alike.
     */
    private static final String SYSTEM_TYPE = "hrmp-hbpm-formplugin";

    /**
     * Key of the cooperation panel, which is hidden both when viewing an existing role and on
     * modify pages.
     */
    private static final String META_COOPERATION = "flexpanelap2";

    /**
     * Key of the coordination-type field in entryentity rows; beforeF7Select and
     * checkCoopMustInput both check this key.
     */
    private static final String REPORT_CORE_TYPE = "reportcoreltype";

    /**
     * Field keys whose F7 controls get this plugin as BeforeF7SelectListener in registerListener;
     * beforeF7Select branches on the same four keys. The list is filled once, in the static block
     * below.
     */
    private static final List<String> REGISTER_BEFORE_F7_LISTENER = new ArrayList<>();

    static {
        REGISTER_BEFORE_F7_LISTENER.add(REPORT_CORE_TYPE);
        REGISTER_BEFORE_F7_LISTENER.add("changereason");
        REGISTER_BEFORE_F7_LISTENER.add("parent");
        REGISTER_BEFORE_F7_LISTENER.add("superroles");
    }

    /**
     * Instance copy of the code-rule model, which is also kept as JSON in the page cache under
     * CODE_RULE_MODEL. getCodeRuleModel fills it on first use, and updateCodeRuleModel and
     * getAndCacheNumber write their changes back to the cache.
     */
    private ProjectRoleCodeRuleModel codeRuleModel;

    /**
     * CODE_RULE_MODEL holds the serialized code-rule model; SAVE_OP_SUCCESS is set to "true" after
     * a successful save, and isSaveSuccess only checks that it is present.
     */
    private static final String CODE_RULE_MODEL = "hbpm_code_rule_model";
    private static final String SAVE_OP_SUCCESS = "hbpm_save_success";


    private final static String ACTION_IS_DUTY_CONFIRM = "action_is_duty_confirm";

    private final static String OP_KEY_BEFORE_CONFIRM = "operate_before_confirm";


    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

        // A key whose control is missing or is not a BasedataEdit fails the instanceof test and is
        // skipped, because null is never an instance of anything.
        REGISTER_BEFORE_F7_LISTENER.forEach(propertyName -> {
            Control control = this.getView().getControl(propertyName);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(this);
            }
        });
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // A null or zero primary key marks a new bill, so the name lookup and the custom caption
        // only happen for stored roles.
        BillShowParameter eSource = (BillShowParameter) e.getSource();
        Long id = (Long) eSource.getPkId();
        if (id != null && id != 0L) {
            // 设置主页面标题
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_projectroles");
            DynamicObject dy = helper.queryOne("name", id);
            String prefix = ResManager.loadKDString("项目角色", "ProjectRoleFormEditPlugin_3", SYSTEM_TYPE, new Object[0]);
            // The caption joins the localized prefix and the stored name with "-", e.g. prefix
            // "项目角色" and name "PM" give "项目角色-PM".
            e.getFormShowParameter().setCaption(String.join("-", prefix, dy.getString("name")));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Any non-empty source, including "new", forces changetype to the modify constant before
        // binding.
        String source = this.getView().getFormShowParameter().getCustomParam("source");
        if (!HRStringUtils.isEmpty(source)) {
            // 自定义参数透传
            getModel().setValue("changetype", CHANGEOPER_MODIFY);
        }
        IDataModel model = this.getModel();
        DynamicObject dyn = model.getDataEntity();
        long id = dyn.getLong("id");
        // For a stored role opened as modify or cooperationchange, the modified flag is cleared,
        // so setting changetype above does not count as a user edit.
        if(id!=0 && (HRStringUtils.equals("cooperationchange",source)||HRStringUtils.equals("modify",source))) {
            // 打开变更页面时，不标记数据已修改
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Entry rows are removed for every mode first; only the cooperation branch refills them,
        // so every other mode starts with an empty entryentity.
        long id = getModel().getDataEntity().getLong("id");

        // 清空分录数据
        getModel().deleteEntryData("entryentity");

        // Stored roles start with the attachment panel locked. Modify re-enables it, and
        // cooperation enables it in setCooperationForm but hides it right after.
        if (id != 0) {
            this.getView().setEnable(false, "attachmentpanelap");
        }

        String source = this.getView().getFormShowParameter().getCustomParam("source");
        // his_action "open_insert_data_page" is handled exactly like a modify source.
        String option = this.getView().getFormShowParameter().getCustomParam("his_action");

        // Both controls are hidden by default. disabledate comes back only for a disabled role in
        // view mode, and save_coop_change only in cooperation mode.
        this.getView().setVisible(false, "disabledate");
        this.getView().setVisible(false, "save_coop_change");

        // 查看
        if (HRStringUtils.isEmpty(source)) {
            // View mode applies only to stored roles; with no source and id 0 the form keeps its
            // default status.
            if (id != 0) {
                this.getView().setVisible(false, META_COOPERATION);
                ((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
                String enable = (String) this.getModel().getValue("enable");
                // When enable holds "0", disabledate is filled from bsed and shown in place of
                // design.
                if ("0".equals(enable)) {
                    this.getModel().setValue("disabledate", this.getModel().getValue("bsed"));
                    this.getView().setVisible(false, "design");
                    this.getView().setVisible(true, "disabledate");
                }
            }
        }
        else {
            // 调岗
            if (HRStringUtils.equals("modify", source) || HRStringUtils.equals(option, "open_insert_data_page")) {
                ((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
                this.getView().setVisible(false, META_COOPERATION);

                this.getView().setEnable(true, "attachmentpanelap");
                // 调岗时，编号应该无效灰化
                this.getView().setEnable(false,"number");

                // A modify page always starts as a modification and takes effect today. The
                // number stays read-only.
                this.getModel().setValue("changetype", CHANGEOPER_MODIFY);
                getModel().setValue("bsed", new Date());
            }
            // 协作
            else if (HRStringUtils.equals("cooperationchange", source)) {
                ((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
                // Cooperation mode swaps the save button, so the operation key is
                // save_coop_change, which is the only key that runs checkCoopInfoChg.
                this.getView().setVisible(false, "save_change");
                this.getView().setVisible(true, "save_coop_change");
                setCooperationForm(id);
                this.getView().setVisible(false, "attachmentpanelap");
                // 设置协作生效日期
                this.getModel().setValue("bsed", new Date());
            } else if (HRStringUtils.equals("new", source)) {
                // 新增
                this.afterBindData4New();
            } else if (this.isPageSourceRelateInfo()) {
                // 单据来源：关联配置信息
                this.afterBindData4RelateInfoNew();
            }
        }

        // Whatever mode ran, an empty org falls back to the organisation of the current request
        // context.
        Object orgObj = this.getModel().getValue("org");
        if (orgObj == null) {
            this.getModel().setValue("org", RequestContext.get().getOrgId());
        }
        // Cleared last, after every programmatic setValue above, so the defaults do not leave the
        // page marked as modified.
        this.getModel().setDataChanged(false);

        // 强制设置页面标题
        this.forceSetFormTitle();
    }

    /**
     * 强制设置页面标题
     */
    private void forceSetFormTitle() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam("force_set_caption");
        // The parameter may be any object; it takes effect only if its text parses as true
        // (case-insensitive "true"). It re-applies the caption built in preOpenForm.
        if (customParam != null && Boolean.parseBoolean(customParam.toString())) {
            this.getView().setFormTitle(new LocaleString(formShowParameter.getCaption()));
        }
    }

    private void setPageCacheMutexInfo() {
        getPageCache().put("MUTEX_OBJ_ID", this.getModel().getDataEntity(true).getPkValue().toString());
        getPageCache().put("MUTEX_ENTITY_KEY", this.getModel().getDataEntityType().getName());
        getPageCache().put("MUTEX_OPER_KEY", "change_donothing");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs only for a new record opened with a "projteam" parameter. Long.parseLong throws
        // NumberFormatException if that parameter is not a number.
        long id = getModel().getDataEntity().getLong("id");
        if (id == 0L) {
            String customParam = this.getView().getFormShowParameter().getCustomParam("projteam");
            // 判断projteam是否为空
            if (!HRObjectUtils.isEmpty(customParam)) {
                // 给projteam赋值
                getModel().setValue("projteam", Long.parseLong(customParam));
                // The team is read back from the model after setValue. Its establishmentdate
                // becomes design, and parentorg is dereferenced without a check, so the team must
                // have one.
                DynamicObject projectTeamDy = getModel().getDataEntity().getDynamicObject("projteam");
                Date date = projectTeamDy.getDate("establishmentdate");
                getModel().setValue("design", date);
                Long parentOrgId = projectTeamDy.getDynamicObject("parentorg").getLong("id");
                // 给org赋值
                getModel().setValue("org", projectTeamDy.getDynamicObject("org"));
                HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_projectroles");

                // 查询新增的当前项目团队是否存在负责人
                QFilter projectTeamFilter = new QFilter("projteam", "=", Long.parseLong(customParam));
                QFilter dutyPersonFilter = new QFilter("isdutypers", "=", "1");
                DynamicObject dutyPersonDy = helper.queryOne("id", new QFilter[]{projectTeamFilter,Q_FILTER_ENABLE, dutyPersonFilter, FILTER_IS_CURRENT_VERSION});
                // If the team has no duty role, the new role becomes its duty role and first takes
                // the parent team's duty role as superior; otherwise the team's existing duty role
                // is taken.
                if (HRObjectUtils.isEmpty(dutyPersonDy)) {
                    // 为空则为新增角色为主角色，设置上级角色为父项目角色的主角色
                    getModel().setValue("isdutypers", true);
                    // 查询父项目团队的主角色id
                    QFilter parentFilter = new QFilter("projteam", "=", parentOrgId);
                    DynamicObject superProjectRole = helper.queryOne("id", new QFilter[]{parentFilter, Q_FILTER_ENABLE, dutyPersonFilter});
                    if (!HRObjectUtils.isEmpty(superProjectRole)) {
                        getModel().setValue("superroles", superProjectRole.getLong("id"));
                    }
                } else {
                    // 不为空,查询 dutyPersonDy 的id
                    Long projectRoleId = dutyPersonDy.getLong("id");
                    getModel().setValue("superroles", projectRoleId);
                }
                // The value finally left in superroles is whatever getSuperRole returns for the
                // current isdutypers flag and team. It is written last, after the branch above.
                DynamicObject project = getModel().getDataEntity().getDynamicObject("projteam");
                boolean isMainHead = getModel().getDataEntity().getBoolean("isdutypers");
                Long workRole = ProjectRoleBusiness.getSuperRole(isMainHead, project);
                getModel().setValue("superroles", workRole);
            }
        }
    }


    /**
     * 设置协作变更表单
     *
     * @param pkId
     */
    private void setCooperationForm(Long pkId) {
        // Base information and the header effect date are hidden, so the cooperation page shows
        // only the cooperation entries.
        this.getView().setVisible(false, "fs_baseinfo");
        this.getView().setVisible(false, "effectdate");
        this.getView().setEnable(true, "attachmentpanelap");
        if (pkId != 0) {
            // 返回非行政关系的汇报关系-用于协作设置
            DynamicObject[] dynamicObjects = ReportingrelationQueryRepository.getInstance().queryNonAdministrativeRelationByDutyRoleIds4Page(Collections.singletonList(pkId));
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                IDataModel model = this.getModel();
                AbstractFormDataModel dataModel = (AbstractFormDataModel) model;
                // beginInit and endInit bracket the batch creation. The field order in
                // TableValueSetter must match each addRow array; row ids are filled with the
                // relation id.
                dataModel.beginInit();

                TableValueSetter vs = new TableValueSetter();
                vs.addField("reportcoreltype");
                vs.addField("parent");
                vs.addField("effectdate");
                vs.addField("reportingrelboid");
                vs.addField("reportingrelbsled");
                vs.addField("id");

                StringBuilder oldCoopInfoStr = new StringBuilder();
                Arrays.stream(dynamicObjects).forEach(dy -> {
                    // For example, a relation with id 5, type 7 and parent 9 becomes the row [7,
                    // 9, bsed, "5", bsled, 5] and adds "5,7,9;" to the signature.
                    vs.addRow(new Object[]{dy.getLong("reportingtype.id"), dy.getLong("parent.id"), dy.getDate("bsed"), dy.getString("id"), dy.getDate("bsled"), dy.getLong("id")});

                    oldCoopInfoStr.append(dy.getLong("id")).append(",").append(dy.getLong("reportingtype.id")).append(",").append(dy.getLong("parent.id")).append(";");
                });

                // checkCoopInfoChg rebuilds the same id,type,parent; format from reportingrelboid,
                // which holds the relation id, so rows left untouched produce identical text.
                this.getPageCache().put("oldCoopInfo", oldCoopInfoStr.toString());

                dataModel.batchCreateNewEntryRow("entryentity", vs);
                dataModel.endInit();
                this.getView().updateView("entryentity");
            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // The page's source parameter doubles as the change type passed to the operation.
        String changeType = this.getView().getFormShowParameter().getCustomParam("source");

        // Change saves are refused for disabled roles before any entry checks. checkCoopMustInput
        // only acts on save_coop_change among these two keys, so save_change passes unchecked.
        if (HRStringUtils.equals("save_change", operateKey) || HRStringUtils.equals("save_coop_change", operateKey)) {
            boolean enable = getModel().getDataEntity().getBoolean("enable");
            if (!enable) {
                throw new KDBizException(ResManager.loadKDString("不能变更已禁用项目角色。", "ProjectRoleFormEditPlugin_0", SYSTEM_TYPE, new Object[0]));
            }
            checkCoopMustInput(args);
            checkCoopInfoChg(args, operateKey);
            // 变更操作类型更新至op参数体中
            if (!HRStringUtils.isEmpty(changeType)) {
                // The change type travels to the server-side operation as the option variable
                // "changetype".
                source.getOption().setVariableValue("changetype", changeType);
            }
            if (HRStringUtils.equals("cooperationchange", changeType)) {

                // 协作变更保存时，设置协作生效日期
                this.setModeEffectDate();
            }

        } else if (HRStringUtils.equals("saveandadd", operateKey) || HRStringUtils.equals("save_donothing", operateKey)) {
            // Both keys validate entry rows first; only a "new" source copies bsed into the entry
            // effect dates.
            this.checkCoopMustInput(args);
            if (HRStringUtils.equals("saveandadd", operateKey) || HRStringUtils.equals("new", changeType)) {
                // 单据来源：新增
                if (HRStringUtils.equals("new", changeType)) {
                    // 新增保存时，设置协作生效日期
                    this.setModeEffectDate();
                }
            }
            // The code-rule model is refreshed for both keys, so on page release recycleNumber
            // sees this role's organisation and its current number.
            if (HRStringUtils.equals("save_donothing", operateKey) || HRStringUtils.equals("saveandadd", operateKey)) {
                updateCodeRuleModel();
            }
        }
    }

    private void updateCodeRuleModel() {
        // 更新编码规则的参数模型
        ProjectRoleCodeRuleModel model = this.getCodeRuleModel();
        // The organisation is taken from the project team's org rather than the form's own org
        // field.
        String orgId = getModel().getDataEntity().getString("projteam.org.id");

        model.setOrgId(orgId);

        // 预编码添加组织当前编码值
        String[] currentNumbers = {getModel().getDataEntity().getString("number")};
        model.setCurrentNumbers(currentNumbers);

        // The model is written back so that a new plugin instance reading the page cache sees
        // these values.
        this.getView().getPageCache().put(CODE_RULE_MODEL, SerializationUtils.toJsonString(model));
    }

    /**
     * 检查协作信息是否填写完整
     *
     * @param args
     */
    private void checkCoopMustInput(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        if (HRStringUtils.equals("saveandadd", operateKey) || HRStringUtils.equals("save_donothing", operateKey) || HRStringUtils.equals("save_coop_change", operateKey)) {
            // An empty collection passes. Otherwise the first row lacking a coordination type or a
            // parent cancels the operation and throws.
            DynamicObjectCollection pageCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

            if (!ObjectUtils.isEmpty(pageCollection)) {
                for (DynamicObject dyn : pageCollection) {
                    // 有空行则取消操作
                    if (dyn.getDynamicObject(REPORT_CORE_TYPE) == null || dyn.getDynamicObject("parent") == null) {
                        args.setCancel(true);
                        throw new KDBizException(ResManager.loadKDString("请按要求填写“协作信息”。", "ProjectRoleFormEditPlugin_2", SYSTEM_TYPE, new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * 检查协作变更中协作信息是否有变动
     *
     * @param args
     * @param operateKey
     */
    private void checkCoopInfoChg(BeforeDoOperationEventArgs args, String operateKey) {
        if (HRStringUtils.equals("save_coop_change", operateKey)) {
            DynamicObjectCollection pageCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            StringBuilder newCoopInfoStr = new StringBuilder();
            // Each row adds reportingrelboid,type id,parent id; in row order, so reordering,
            // editing, adding or deleting rows all change the string.
            pageCollection.forEach(dyn -> {
                // 将 ID、reportcoreltype.id、parent.id 拼接成字符串
                newCoopInfoStr.append(dyn.getLong("reportingrelboid")).append(",").append(dyn.getLong("reportcoreltype.id")).append(",").append(dyn.getLong("parent.id")).append(";");
            });

            String oldCoopInfo = this.getPageCache().get("oldCoopInfo");
            // A missing cache entry is treated as "", so a page that loaded no relations and still
            // has no rows is refused as unchanged.
            oldCoopInfo = oldCoopInfo == null ? "" : oldCoopInfo;

            // For example, an old signature "5,7,9;" with the parent changed to 11 gives
            // "5,7,11;", which differs and the save proceeds.
            if (oldCoopInfo.equals(newCoopInfoStr.toString())) {
                args.setCancel(true);
                throw new KDBizException(ResManager.loadKDString("未更改项目角色协作关系，不可保存。", "ProjectRoleFormEditPlugin_1", SYSTEM_TYPE, new Object[0]));
            }
        }
    }

    /**
     * 设置协作信息中的生效日期与项目角色生效日期相同
     */
    private void setModeEffectDate() {
        // Every entry row gets the header bsed as its effect date; the value is set directly on
        // the row objects.
        this.getModel().getEntryEntity("entryentity").forEach(row -> row.set("effectdate", getModel().getDataEntity().getDate("bsed")));
    }

    /**
     * @param closedCallBackEvent 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // After a child window closes, a page opened in VIEW status switches to EDIT; any other
        // status is restored as it was opened.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.VIEW.equals(status)) {
            this.getView().setStatus(OperationStatus.EDIT);
        } else {
            this.getView().setStatus(status);
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Failed or missing results change nothing; on success the modified flag is cleared first.
        if (operationResult != null && operationResult.isSuccess()) {

            getModel().setDataChanged(false);

            if (HRStringUtils.equals("save_donothing", operateKey) || HRStringUtils.equals("save_change", operateKey)) {
                // The success flag makes recycleNumber pass false as its second argument when the
                // page is released.
                this.getView().getPageCache().put(SAVE_OP_SUCCESS, "true");
                // 单据来源：关联配置信息
                if (this.isPageSourceRelateInfo()) {
                    this.afterDoOperation4RelateInfoNew();
                }
                // close is called before the attachment step below, so attachments for
                // save_donothing and save_change are saved after the close call.
                this.getView().close();
            } else if (HRStringUtils.equals("saveandadd", operateKey)) {
                this.getView().getPageCache().put(SAVE_OP_SUCCESS, "true");
                // 单据来源：关联配置信息
                if (!this.isPageSourceRelateInfo()) {
                    // Outside the related-info flow the parent receives "saveandadd"; inside it,
                    // "save_new_Success".
                    this.getView().returnDataToParent("saveandadd");
                } else {
                    this.afterDoOperation4RelateInfoSaveAndNew();
                }
            }

            // 附件保存
            if ("save_donothing".equals(operateKey) || "save_change".equals(operateKey)) {
                this.saveAttachment(this.getView());
            }
        }
    }

    /**
     * save attachment
     *
     * @param view IFormView
     */
    public void saveAttachment(IFormView view) {
        Object pkId = view.getModel().getDataEntity().getPkValue();

        // save attachment
        IPageCache cache = view.getService(IPageCache.class);
        // Temporary attachments are cached per page under "TampAttCache" plus the page id, as a
        // JSON map.
        String attachmentCacheKey = "TampAttCache" + view.getPageId();
        String cacheJsonString = cache.get(attachmentCacheKey);
        if (!StringUtils.isEmpty(cacheJsonString)) {
            String appId = view.getFormShowParameter().getFormConfig().getAppId();
            Map<String, Object> attachmentInfo = SerializationUtils.fromJsonString(cacheJsonString, Map.class);
            // They are saved against hbpm_projectrolesdetail under the role's primary key and the
            // form's app id, and the entry is then set to "" so a second call finds nothing to
            // save.
            AttachmentServiceHelper.saveTempAttachments("hbpm_projectrolesdetail", pkId, appId, attachmentInfo);
            cache.put(attachmentCacheKey, "");
        }
    }


    /**
     * 界面页面关闭的情况. 现用于：编码规则回收
     *
     * @param e event
     */
    @Override
    public void pageRelease(EventObject e) {

        recycleNumber();
    }


    /**
     * 编码规则模型回收
     */
    private void recycleNumber() {
        // The second argument is true only if no successful save was recorded in this page's
        // cache.
        ProjectRoleCodeRuleHelper.recycleNumber(this.getCodeRuleModel(), !this.isSaveSuccess());
    }

    /**
     * 属性改变事件，现用于：主角色、设计日期、所属项目团队的联动
     *
     * @param e 事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("isdutypers".equals(name)) {
            // Toggling the duty flag recomputes both the superior role and the role type from the
            // new value.
            Boolean isMainHead = (Boolean) e.getChangeSet()[0].getNewValue();
            DynamicObject project = getModel().getDataEntity().getDynamicObject("projteam");
            Long workRole = ProjectRoleBusiness.getSuperRole(isMainHead, project);
            getModel().setValue("superroles", workRole);
            getModel().setValue("rolestype", ProjectRoleBusiness.getRoleTypeDynByMainHead(isMainHead));
        } else if ("design".equals(name)) {
            // 项目角色详情生效日期变更
            getModel().setValue("bsed", newValue);
        } else if ("projteam".equals(name) && newValue != null) {
            // Choosing a team copies its org, while clearing the team leaves org unchanged.
            getModel().setValue("org", ((DynamicObject) newValue).get("org"));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (REPORT_CORE_TYPE.equals(fieldKey)) {
            DynamicObject projectRole = this.getModel().getDataEntity(true);
            DynamicObject pj = projectRole.getDynamicObject("projteam");
            // 下拉值过滤协作类型，并排除 id 为 1010 的类型
            QFilter qFilter = PRJRoleUtils.getOrgTeamTypeFilter(pj, "hbpm_reportcoreltype", "orgteamtype.fbasedataid", 1020L);
            beforeF7SelectEvent.getCustomQFilters().add(qFilter);
            // The team-type filter and the exclusion of the administrative type both apply to the
            // coordination-type F7 list.
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "!=", ReportingrelationQueryRepository.ADMINISTRATIVE_TYPE));
        } else if ("changereason".equals(fieldKey)) {
            // 调岗原因，需要选择了所属项目团队，才允许选择
            DynamicObject projectRole = this.getModel().getDataEntity(true);
            DynamicObject pj = projectRole.getDynamicObject("projteam");
            // Without a team, the selection is stopped by clearing changereason and throwing a
            // business error.
            if (pj == null) {
                String kdString = ResManager.loadKDString("请按要求填写“所属项目团队”。", "ProjectRoleFormEditPlugin_4", SYSTEM_TYPE, new Object[0]);

                getModel().setValue("changereason", null);
                throw new KDBizException(kdString);
            }
        } else if ("parent".equals(fieldKey)) {
            // 排除角色来源为管理员的项目角色
            beforeF7SelectEvent.addCustomQFilter(new QFilter("rolesourcetype", "!=", ROLE_SOURCE_ADMIN));
        } else if ("superroles".equals(fieldKey)) {
            // 上级角色禁止选自己
            DynamicObject projectRole = this.getModel().getDataEntity(true);
            // The filter compares boid with this record's id; a new record has id 0.
            if (projectRole != null) {
                QFilter qFilter = new QFilter("boid", "!=", projectRole.getLong("id"));
                beforeF7SelectEvent.getCustomQFilters().add(qFilter);
            }
        }
    }

    private void afterBindData4New() {
        Date nowDate = new Date();
        // A new role takes effect today, with design set to the same date.
        this.getModel().setValue("bsed", nowDate);
        this.getModel().setValue("design", nowDate);

        Boolean isMainHead = (Boolean) this.getModel().getValue("isdutypers");
        this.getModel().setValue("rolestype", ProjectRoleBusiness.getRoleTypeDynByMainHead(isMainHead));

        // Cleared before the number is generated. afterBindData clears the flag again at its end,
        // so the generated number is not counted as an edit either.
        this.getModel().setDataChanged(false);

        // 新增时从编码规则生成编号
        this.setNumberFromCodeRule();
    }

    /**
     * 从编码规则引擎中生成一个编号
     */
    private void setNumberFromCodeRule() {
        ProjectRoleCodeRuleModel codeRuleModel = this.getCodeRuleModel();

        // Only when a code rule exists is one number reserved and written into the number field;
        // otherwise the field is left for manual input.
        if (ProjectRoleCodeRuleHelper.isExist(codeRuleModel)) {
            // 编码规则存在，则赋值一个编码进去
            String[] batchNumber = this.getAndCacheNumber(codeRuleModel);
            this.getModel().setValue("number", batchNumber[0]);
        }
    }

    /**
     * 取编码,并加入缓存
     *
     * @param codeRuleModel codeRuleModel
     * @return 编码号
     */
    private String[] getAndCacheNumber(ProjectRoleCodeRuleModel codeRuleModel) {

        // The reserved numbers are stored in the model and cached, so that on page release they
        // reach ProjectRoleCodeRuleHelper.recycleNumber.
        String[] batchNumber = ProjectRoleCodeRuleHelper.getBatchNumber(codeRuleModel, 1);

        codeRuleModel.setNumbers(batchNumber);
        this.getView().getPageCache().put(CODE_RULE_MODEL, SerializationUtils.toJsonString(codeRuleModel));
        return batchNumber;
    }

    /**
     * 是否为： 页面来源为：关联配置信息
     *
     * @return 是否
     */
    private boolean isPageSourceRelateInfo() {
        // True only when source is exactly "relate_info_new"; this source is also tested in
        // afterDoOperation to choose the parent notification.
        return "relate_info_new".equals(this.getView().getFormShowParameter().getCustomParam("source"));
    }

    /**
     * 请求来源为：关联配置信息 的 新建初始化方法
     */
    private void afterBindData4RelateInfoNew() {
        this.afterBindData4New();

        // Same defaults as a new role, but the team is locked.
        this.getView().setEnable(false, "projteam");
    }

    /**
     * 保存并新增成功后，单据来源为：关联配置信息的处理
     */
    private void afterDoOperation4RelateInfoSaveAndNew() {
        this.getView().returnDataToParent("save_new_Success");
    }

    /**
     * 保存成功后，单据来源为：关联配置信息的处理
     */
    private void afterDoOperation4RelateInfoNew() {
        this.getView().returnDataToParent("new_success");
    }

    /**
     * 取编码规则模型
     *
     * @return model
     */
    private ProjectRoleCodeRuleModel getCodeRuleModel() {
        // The instance field is checked first, then the page cache; only when both are empty is a
        // default built and cached right away.
        if (this.codeRuleModel != null) {
            return this.codeRuleModel;
        }

        String modelJsonStr = this.getView().getPageCache().get(CODE_RULE_MODEL);
        if (StringUtils.isNotEmpty(modelJsonStr)) {
            this.codeRuleModel = SerializationUtils.fromJsonString(modelJsonStr, ProjectRoleCodeRuleModel.class);
        } else {
            this.codeRuleModel = new ProjectRoleCodeRuleModel();
            // The default model targets hbpm_projectrolesdetail with orgId "0" and no numbers;
            // updateCodeRuleModel later sets the real organisation.
            this.codeRuleModel.setEntityNumber("hbpm_projectrolesdetail");
            this.codeRuleModel.setOrgId("0");
            this.codeRuleModel.setNumbers(null);

            this.getView().getPageCache().put(CODE_RULE_MODEL, SerializationUtils.toJsonString(this.codeRuleModel));
        }

        return this.codeRuleModel;
    }

    /**
     * 保存是否成功
     *
     * @return 保存是否成功
     */
    private boolean isSaveSuccess() {
        // Any stored value counts as success; the key is only ever written with "true".
        return this.getView().getPageCache().get(SAVE_OP_SUCCESS) != null;
    }
}
