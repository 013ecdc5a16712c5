/*
 * Lists position revise logs, optionally narrowed to the positions passed in the "position" custom
 * parameter, and fills a computed "versiondate" column. A replacement data provider loads each
 * page, then finds the position each log revised into and formats that position's "bsed"/"bsled"
 * dates as "start ~ end". These strings are cached per log ID in versionDateMap, which packageData
 * reads while rendering. The "viewdetail_donothing" operation opens the revise log detail form for
 * the focused row.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.ReviseLogRepository;

/**
 * @Description 岗位修订日志列表插件
 */
public class PositionReviseLogList extends AbstractBUListPlugin {

    /**
     * 存放当前列表页数据的版本信息
     */
    private Map<Long, String> versionDateMap = null;

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // 如果传递了岗位ID，只显示关联岗位的岗位修订记录
        super.setFilter(setFilterEvent);
        // 获取页面参数，判断是否传递了岗位ID
        ListShowParameter showParameter = (ListShowParameter)this.getView().getFormShowParameter();
        if (showParameter.getCustomParam("position") != null) {
            // The parameter's string form is parsed as a JSON array of longs, so "[101,102]"
            // yields position IDs 101 and 102.
            List<Long> positionIds = JSONObject.parseArray(showParameter.getCustomParam("position").toString(), Long.class);
            // This is added after the base filters from super.setFilter, so it narrows their
            // result to logs whose "positionbo" is one of the passed IDs.
            setFilterEvent.getQFilters().add(new QFilter("positionbo", "in", positionIds));
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 重写获取数据的方法，获取列表页数据后，获取版本信息
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // 获取默认的数据
                DynamicObjectCollection rows = super.getData(start, limit);
                // An empty page returns before the lookup, so versionDateMap keeps whatever the
                // previous page stored.
                if (rows.isEmpty()) {
                    // 如果当前没有数据，直接返回
                    return rows;
                }
                // 获取页面ID集合
                List<Long> rowIds = rows.stream().map(row -> row.getLong("id")).collect(Collectors.toList());

                // The map is replaced wholesale on every non-empty page, so it only holds versions
                // for the rows currently loaded.
                if (!rowIds.isEmpty()) {
                    // 获取页面日志对应的版本信息
                    PositionReviseLogList.this.versionDateMap = PositionReviseLogList.this.getVersionDate(rowIds);
                }
                return rows;
            }
        });
    }

    /**
     * 根据修订日志ID集合获取版本信息
     *
     * @param rowIds 修订日志ID集合
     */
    private Map<Long, String> getVersionDate(List<Long> rowIds) {
        Map<Long, String> versionDateMap = new HashMap<>(rowIds.size());
        DynamicObject[] reviseLogs = ReviseLogRepository.getInstance().queryByIds(rowIds);
        // Logs without detail entries map to null, and those nulls stay in the ID list passed to
        // the position query.
        List<Long> positionIds = Arrays.asList(reviseLogs).stream().map(reviseLog -> {
            DynamicObjectCollection entryentity = reviseLog.getDynamicObjectCollection("entryentity");
            if (!entryentity.isEmpty()) {
                DynamicObject revisedDetail = entryentity.get(0);
                // Only the first detail entry is read; its "reviseafter" value is taken as the
                // revised position's ID.
                return revisedDetail.getLong("reviseafter");
            }
            return null;
        }).collect(Collectors.toList());
        DynamicObject[] positions = PositionQueryRepository.getInstance().queryPositionFId(positionIds);
        // 岗位ID放入岗位版本信息的对应
        Map<Long, String> posIdToVersionDateMap = new HashMap<>(rowIds.size());
        for (DynamicObject position : positions) {
            // 获取岗位的版本信息
            Date bsed = position.getDate("bsed");
            Date bsled = position.getDate("bsled");
            // A missing date is written as the text "null", so a position with only a start date
            // shows "<start> ~ null".
            String bsedstr = bsed == null ? "null" : HRInteDateTimeUtil.formatDate("hbpm_positionhr", "bsed", bsed);
            String bsledstr = bsled == null ? "null" : HRInteDateTimeUtil.formatDate("hbpm_positionhr", "bsled", bsled);
            // Keyed by position ID, so logs that revised into the same position share one string.
            posIdToVersionDateMap.put(position.getLong("id"), bsedstr + " ~ " + bsledstr);
        }
        // 再把修订日志与版本信息相填充
        for (DynamicObject reviseLog : reviseLogs) {
            DynamicObjectCollection entryentity = reviseLog.getDynamicObjectCollection("entryentity");
            String versionDate = null;
            if (!entryentity.isEmpty()) {
                // If the position was not returned by the query, the lookup gives null.
                versionDate = posIdToVersionDateMap.get(entryentity.get(0).getLong("reviseafter"));
            }
            // Every queried log gets an entry, even when its value is null.
            versionDateMap.put(reviseLog.getLong("id"), versionDate);
        }
        return versionDateMap;
    }

    @Override
    public void packageData(PackageDataEvent e) {
        String fieldName = ((ColumnDesc) e.getSource()).getKey();
        // Other columns keep their default formatting.
        if ("versiondate".equals(fieldName)) {
            Long reviseId = e.getRowData().getLong("id");
            // The value comes from the map filled in getData, keyed by the row's log ID; a null
            // value leaves the cell with a null format value.
            e.setFormatValue(this.versionDateMap.get(reviseId));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Base-class handling runs first, before this plugin inspects the operation key.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "viewdetail_donothing":
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setFormId("hbpm_reviselogdetail");
                // The detail form receives the focused row's primary key as "reviseLogId" and
                // opens as a modal window.
                showParameter.setCustomParam("reviseLogId", this.getFocusRowPkId());
                this.getView().showForm(showParameter);
                break;
        }
    }
}
