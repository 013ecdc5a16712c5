/*
 * Checks the position-template parameter settings before a save and then syncs the field range. On
 * "save" in "toolbarap", beforeItemClick reads the data entity of a parameter view, whose page id
 * is cached under "TabParaSettings_PageId". It cancels with a notification in three cases: the
 * range JSON is empty, an exception organization lies outside the expanded range, or modification
 * is allowed but no modifiable field range is given. When the click is not cancelled, itemClick
 * passes this form's orgfield id, the modify flag and the field range collection to
 * PositionTplFieldRangeSyncService. The two range checks apply only when openpositiontpl is true
 * and radiogroupfield is "2".
 */
package kd.hrmp.hbpm.formplugin.web.position;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbpm.business.domain.repository.position.MserviceQueryRepository;
import kd.hrmp.hbpm.business.service.position.PositionTplFieldRangeSyncService;

/**
 * 岗位模板参数配置编辑
 */
public class PositionTplParameterConcoleEdit extends HRDataBaseEdit {

    @Override
    public void initialize() {
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // The checks run in a fixed order: the first two return right after cancelling, and the
        // third cancels as the last step.
        if ("save".equals(itemKey)) {
            DynamicObject configDyn = getConfigDyn();
            if (!validateApplicationScopeEntryEmpty(configDyn)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请至少添加一行“必须通过模板创建的行政组织范围”数据。", "PositionTplParameterConcoleEdit_1", "hrmp-hbpm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            if (!validateApplicationScopeIsValid(configDyn)) {
                this.getView().showTipNotification(ResManager.loadKDString("例外组织需在“必须通过模板创建的行政组织范围”内。", "PositionTplParameterConcoleEdit_2", "hrmp-hbpm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // The modifiable field range is required only when positiontplismodify is true.
            boolean positiontplismodify = configDyn.getBoolean("positiontplismodify");
            if (positiontplismodify) {
                DynamicObjectCollection modifyfieldrange = configDyn.getDynamicObjectCollection("modifyfieldrangecontrol");
                if (modifyfieldrange == null || modifyfieldrange.size() == 0) {
                    evt.setCancel(true);
                    String MSG = ResManager.loadKDString("请按要求填写“可修改的字段范围”。", "PositionTplParameterConcoleEdit_0", "hrmp-hbpm-formplugin", new Object[0]);
                    this.getView().showTipNotification(MSG);
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (HRStringUtils.equals(itemKey, "save")) {
            Long orgId = this.getOrgId();
            DynamicObject configDyn = getConfigDyn();
            boolean positiontplismodify = configDyn.getBoolean("positiontplismodify");
            DynamicObjectCollection modifyfieldrange = configDyn.getDynamicObjectCollection("modifyfieldrangecontrol");
            new PositionTplFieldRangeSyncService().syncPositionTplFieldRange(orgId, positiontplismodify, modifyfieldrange);
        }
    }

    private Long getOrgId() {
        // A missing orgfield yields 0 rather than null.
        return Optional.ofNullable(this.getModel().getDataEntity().getDynamicObject("orgfield")).map(it -> it.getLong("id")).orElse(0L);
    }

    private DynamicObject getConfigDyn() {
        // The settings live in a separate view, so its page id must already be in the page cache
        // under "TabParaSettings_PageId". The view is fetched through getViewNoPlugin.
        IFormView parameterView = this.getView().getViewNoPlugin(this.getPageCache().get("TabParaSettings_PageId"));
        IDataModel parameterModel = parameterView.getService(IDataModel.class);
        return parameterModel.getDataEntity();
    }

    private boolean validateApplicationScopeEntryEmpty(DynamicObject configDyn) {
        boolean openpositiontpl = (boolean) configDyn.get("openpositiontpl");
        String radiogroupfield = (String) configDyn.get("radiogroupfield");
        // The range counts as empty when it is null, "" or "[]". A list that holds only zero-id
        // entries passes this check.
        if (openpositiontpl && "2".equals(radiogroupfield)) {
            String orgrange = configDyn.getString("orgrange");
            if (orgrange == null || orgrange.equals("") || orgrange.equals("[]")) {
                return false;
            }
        }
        return true;
    }

    private boolean validateApplicationScopeIsValid(DynamicObject configDyn) {
        boolean openpositiontpl = (boolean) configDyn.get("openpositiontpl");
        String radiogroupfield = (String) configDyn.get("radiogroupfield");
        if (openpositiontpl && "2".equals(radiogroupfield)) {
            String orgrange = (String) configDyn.get("orgrange");
            List<Map<String, Object>> orgList = JSONObject.parseObject(orgrange, List.class);
            String exceptionrange = (String) configDyn.get("exceptionrange");
            List<Map<String, Object>> exceptionOrgList = JSONObject.parseObject(exceptionrange, List.class);
            List<Long> orgIdList = this.orgListString2OrgIdList(orgList);
            List<Long> exceptionOrgIdList = this.exceptionList2ExOrgIdList(exceptionOrgList);
            // Both lists hold Long values built from string forms, so fastjson's Integer or Long
            // typing does not affect equality. For example, if range [{10, true}] expands to [10,
            // 11, 12], exception 11 passes and 13 fails. An empty exception list always passes.
            boolean valid = orgIdList.containsAll(exceptionOrgIdList);
            if (!valid) {
                return false;
            }
        }
        return true;
    }

    private List<Long> orgListString2OrgIdList(List<Map<String, Object>> orgList) {
        List<Long> result = new ArrayList<>(16);
        List<Long> needGetSubOrgIdList = new ArrayList<>(16);
        if (orgList == null || orgList.isEmpty()) {
            return result;
        }
        for (Map<String, Object> temp : orgList) {
            Object adminorgId = temp.get("adminorg.id");
            if (adminorgId instanceof Integer) {
                if (((Integer)adminorgId).intValue() == 0) {
                    continue;
                }
            }
            boolean containssubordinate = (boolean) temp.get("containssubordinate");
            // A flagged organization goes both into the result and into the sub-organization
            // lookup, so it is kept even when the query does not return it.
            if (containssubordinate) {
                needGetSubOrgIdList.add(Long.valueOf(String.valueOf(adminorgId)));
            }
            result.add(Long.valueOf(String.valueOf(adminorgId)));
        }
        List<Long> subOrgIds = getSubOrgIds(needGetSubOrgIdList);
        result.addAll(subOrgIds);
        return result;
    }

    private List<Long> exceptionList2ExOrgIdList(List<Map<String, Object>> orgList) {
        List<Long> result = new ArrayList<>(16);
        if (orgList == null || orgList.isEmpty()) {
            return result;
        }
        for (Map<String, Object> temp : orgList) {
            if (temp.get("exceptionadminorg.id") instanceof Integer) {
                if (((Integer)temp.get("exceptionadminorg.id")).intValue() == 0) {
                    continue;
                }
            }
            result.add(Long.valueOf(String.valueOf(temp.get("exceptionadminorg.id"))));
        }

        return result;
    }


    /**
     * Queries the descendants as of the current date, and each missing "orgId" becomes 0. The
     * query runs even when the input list is empty.
     */
    private List<Long> getSubOrgIds(List<Long> orgIdList) {
        List<Long> result = new ArrayList<>(orgIdList.size());
        List<Map<String, Long>> maps = MserviceQueryRepository.getInstance().queryAllSubOrg(orgIdList, new Date());
        List<Long> contailsOrg = maps.stream().map(temp -> temp.getOrDefault("orgId",0L)).collect(Collectors.toList());
        result.addAll(contailsOrg);
        return result;
    }


}
