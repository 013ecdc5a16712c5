/*
 * Drives a list of position change details: setFilter points two quick-search filter fields at
 * event-entry fields and fixes the sort order. A click on a row's hyperlink opens a read-only
 * history view of the affected position. beforePackageData replaces raw detail-entry values with
 * display text before a page is rendered. It collects the detail-entry ids of the current page,
 * loads their ChangeDetailBo records in one call, and writes back the before value, the after
 * value and a property caption found through entity metadata. SEARCH_MAP is filled in the
 * constructor and read by replaceProperty each time the filters are built.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbpm.business.application.impl.position.PositionChangeDetailApplicationImpl;
import kd.hrmp.hbpm.business.application.position.IPositionChangeDetailApplication;
import kd.hrmp.hbpm.business.domain.bo.position.ChangeDetailBo;
import kd.hrmp.hbpm.business.domain.repository.position.PositionChangeDetailRepository;

/**
 * @Description: 岗位异动明细列表
 */
public class PositionChangeDetailListPlugin extends HRDataBaseList {

    /**
     * Maps quick-filter property names, as the filter panel reports them, to the event-entry field
     * the list query has to filter on; it is filled once in the constructor.
     */
    private final Map<String, String> SEARCH_MAP = new HashMap<String, String>(4);
    /**
     * Detail-entry id column; whether it appears among the page's properties decides if display
     * values are filled in at all.
     */
    private static final String DETAILENTRYCOL = "evententry.detailentry.id";
    private static final String DETAILENTRYCOL_AFTERVALUE = "evententry.detailentry.aftervalue";
    private static final String DETAILENTRYCOL_BEFOREVALUE = "evententry.detailentry.beforevalue";
    private static final String DETAILENTRYCOL_PROPKEY = "evententry.detailentry.propkey";
    /**
     * Entity code to property collection; getMainEntityProps reads it before falling back to a
     * metadata lookup.
     */
    private Map<String, DataEntityPropertyCollection> propsMap;

    public PositionChangeDetailListPlugin() {
        // 日期异动快速过滤条件
        SEARCH_MAP.put("searchchangedate", "evententry.changedate");
        // 异动事由快速过滤条件
        SEARCH_MAP.put("searchchangereason.id", "evententry.changereason.id");
        propsMap = new HashMap<>(4);
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // The base filters are built first so that replaceProperty can rewrite their properties in
        // place.
        super.setFilter(setFilterEvent);
        List<QFilter> qFilterList = setFilterEvent.getQFilters();
        this.replaceProperty(qFilterList);
        // Groups rows by the position's admin org, then by position, with the newest operation
        // first within each position.
        setFilterEvent.setOrderBy("position.adminorg.id,position.id,evententry.operatetime desc");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling stops the default hyperlink behaviour; this handler opens its own form
        // instead, and nothing opens on any of the early returns below.
        args.setCancel(true);
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        // The clicked row is an entry row, so the entry primary key, not the bill key, is used to
        // find the change event.
        Object entryPrimaryKeyValue = event.getCurrentRow().getEntryPrimaryKeyValue();
        DynamicObject changeDetail
                = PositionChangeDetailRepository.getInstance().getEventInfoByEntryId(entryPrimaryKeyValue);
        if (changeDetail == null) {
            getView().showErrorNotification(ResManager.loadKDString("数据已被删除，请检查。",
                    "PositionChangeDetailListPlugin_0", "hrmp-hbpm-formplugin", new Object[0]));
            return;
        }
        //先获取异动前岗位
        DynamicObject position = changeDetail.getDynamicObject("hisposition");

        if (position == null) {
            //再获取异动后岗位
            position = changeDetail.getDynamicObject("targetposition");
        }
        // When neither a prior nor a target position is set, the row cannot be shown and the same
        // message as for a missing event is given.
        if (position == null) {
            getView().showErrorNotification(ResManager.loadKDString("数据已被删除，请检查。",
                    "PositionChangeDetailListPlugin_0", "hrmp-hbpm-formplugin", new Object[0]));
            return;
        }
        // The change date is passed as historyDate, together with operationStatus showHistory, to
        // the homs_positionbill form.
        Date bsed = changeDetail.getDate("changedate");
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("homs_positionbill");
        showParameter.setCustomParam("position", position.getString("id"));
        showParameter.setCustomParam("operationStatus", "showHistory");
        showParameter.setCustomParam("hasPositionBill", "false");
        showParameter.setCustomParam("historyDate", bsed);
        // The caption is the localized pattern with the position name put in place of %1$s.
        String message = String.format(Locale.ROOT, ResManager.loadKDString("岗位 - %1$s", "PositionRelationChartPlugin_0", "odc-homs-formplugin", new Object[0]), position.getString("name"));
        showParameter.setCaption(message);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setHasRight(true);
        // 单元测试无法执行，跳过单元测试的 showForm
        if (getView().getFormShowParameter().getCustomParam("unitTest") != null) {
            return;
        }
        getView().showForm(showParameter);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);
        DynamicObjectCollection pageData = evt.getPageData();
        // An empty page leaves nothing to enrich, and pageData.get(0) below would fail on it.
        if (CollectionUtils.isEmpty(pageData)) {
            return;
        }
        // The first row's entity type supplies the property list used to test for the detail
        // column.
        DataEntityPropertyCollection props = pageData.get(0).getDataEntityType().getProperties();
        if (isShowDetail(props)) {
            List<Long> detailIds = new ArrayList<>(pageData.size());
            // Only positive ids are collected; rows whose detail id is null or zero are left as
            // they are.
            pageData.stream().forEach(data -> {
                Long detailId = data.getLong(DETAILENTRYCOL);
                if (detailId != null && detailId > 0) {
                    detailIds.add(detailId);
                }
            });
            IPositionChangeDetailApplication positionChangeDetailApplication =
                    new PositionChangeDetailApplicationImpl();
            // One batched lookup for the whole page rather than a query per row.
            List<ChangeDetailBo> bos = positionChangeDetailApplication.getChangeDetail(detailIds);
            if (bos != null && bos.size() > 0) {
                // If two records share a detail id, the merge function keeps the later one, so
                // toMap does not throw on duplicates.
                Map<Long, ChangeDetailBo> queryDataMap = bos.stream().collect(Collectors.toMap(
                        ChangeDetailBo::getDetailId, bo -> bo, (v1, v2) -> v2));
                // Rows with no matching record keep their stored values.
                pageData.stream().forEach(data -> {
                    Long detailId = data.getLong(DETAILENTRYCOL);
                    ChangeDetailBo bo = queryDataMap.get(detailId);
                    if (bo != null) {
                        data.set(DETAILENTRYCOL_AFTERVALUE, bo.getAfterValueDisplay());
                        data.set(DETAILENTRYCOL_BEFOREVALUE, bo.getBeforeValueDisplay());
                        // The property key is replaced by that property's caption in the changed
                        // entity's metadata, or by an empty string when no property matches.
                        data.set(DETAILENTRYCOL_PROPKEY,
                                getPropDisplayName(bo.getChangEntity(), bo.getPropKey()));

                    }
                });
            }
        }
    }

    /**
     * @description 将快速过滤条件的字段替换为异动分录字段
     */
    private void replaceProperty(List<QFilter> qFilterList) {
        // Only filters whose top-level property is a quick-search key are rewritten, and then
        // their nested filters are checked against the same map; e.g. a searchchangedate filter
        // with a nested searchchangedate condition becomes two evententry.changedate conditions.
        qFilterList.forEach(qFilter -> {
            String value = SEARCH_MAP.get(qFilter.getProperty());
            if (value != null) {
                qFilter.__setProperty(value);
                qFilter.getNests(false).forEach(nest -> {
                    String nestValue = SEARCH_MAP.get(nest.getFilter().getProperty());
                    if (nestValue != null) {
                        nest.getFilter().__setProperty(nestValue);
                    }
                });
            }
        });
    }

    /**
     * Linear scan over the list entity's properties looking for the detail-entry id column.
     */
    private boolean isShowDetail(DataEntityPropertyCollection props) {
        for (IDataEntityProperty dp : props) {
            if (HRStringUtils.equals(dp.getName(), DETAILENTRYCOL)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the localized display name of propKey on the main entity of entityCode, or an empty
     * string when no property has that name.
     */
    private String getPropDisplayName(String entityCode, String propKey) {
        String displayName = "";
        DataEntityPropertyCollection props = getMainEntityProps(entityCode);
        for (IDataEntityProperty dp : props) {
            if (HRStringUtils.equals(dp.getName(), propKey)) {
                displayName = dp.getDisplayName().getLocaleValue();
                break;
            }
        }
        return displayName;
    }

    /**
     * Uses propsMap when it holds the entity code; otherwise loads the main entity type from the
     * metadata service.
     */
    private DataEntityPropertyCollection getMainEntityProps(String entityCode) {
        DataEntityPropertyCollection props = propsMap.get(entityCode);
        if (props == null) {
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityCode);
            props = mainEntityType.getProperties();
        }
        return props;
    }
}
