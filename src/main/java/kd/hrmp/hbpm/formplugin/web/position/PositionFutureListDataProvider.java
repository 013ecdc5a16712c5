/*
 * Data provider for the pre-generated positions tab. After the base provider fetches a page, the
 * position effect log is queried for the same ids. The failure records found are added to a map
 * supplied by the caller, who keeps that map and sees it fill page by page as getData runs.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRExactMatchBasedataListDataProvider;

/**
 * 岗位列表的 预生成岗位 tab
 *
 */
public class PositionFutureListDataProvider extends HRExactMatchBasedataListDataProvider {
    /**
     * Supplied by the caller; entries build up across pages and are never removed here.
     */
    private Map<Long, DynamicObject> failDataMap;

    public PositionFutureListDataProvider(Map<Long, DynamicObject> failDataMap) {
        this.failDataMap = failDataMap;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // The page is returned unchanged; only the shared map is updated.
        DynamicObjectCollection resultColl = super.getData(start, limit);
        this.setData(resultColl);
        return resultColl;
    }

    /**
     * @Description:   赋值
     */
    private void setData(final DynamicObjectCollection dynamicObjectCollection) {
        // An empty page skips the log query.
        if (!dynamicObjectCollection.isEmpty()) {
            final List<Long> rowIds = new ArrayList<>();
            for (final DynamicObject row : dynamicObjectCollection) {
                rowIds.add(row.getLong("id"));
            }
            if (!rowIds.isEmpty()) {
                this.failDataMap.putAll(
                        this.getFailDataMap(rowIds));
            }
        }
    }

    /**
     * @Description:   获取 岗位日志 中生成失败的岗位
     */
    private Map<Long, DynamicObject> getFailDataMap(final List<Long> rowIds) {
        final HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_posefflog");
        final String field = "positionid";
        final QFilter qFilter = new QFilter(field, "in", rowIds);
        // Only positionid and failreason are read, with the newest log first.
        final DynamicObject[] dynObjArr = helper.queryOriginalArray(
                "positionid, failreason", // 此模式只是查岗位日志中 的岗位的生成失败原因
                new QFilter[]{qFilter},
                "id desc");
        if (ObjectUtils.isEmpty(dynObjArr)) {
            return Maps.newHashMap();
        }
        // Since rows come ordered by id desc and the merge keeps the first value, each position
        // maps to its newest log record; e.g. logs 12 and 7 for one position keep 12.
        return Arrays.stream(dynObjArr).collect(Collectors.toMap(dynObj ->
                dynObj.getLong(field), dynObj -> dynObj, (oldValue, newValue) -> oldValue));
    }

}
