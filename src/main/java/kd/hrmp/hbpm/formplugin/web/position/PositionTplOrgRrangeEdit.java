/*
 * Edits two entry grids of administrative organizations: "entryentity" (adminorg with
 * containssubordinate) and "entryentity1" (exceptionadminorg with exceptionsubordinate).
 * afterBindData reads the parent view's "orgrange" and "exceptionrange" JSON strings and adds one
 * row per stored organization. propertyChanged and the toolbar items advconbaritemap1 and
 * advconbaritemap11 serialize the grids back through entry2Json and write the strings to the
 * parent model. beforeF7Select limits both pickers to organizations under the grandparent view's
 * "orgfield", and limits the exception picker further to the expanded set of the range grid.
 * Switching tabs toggles which pair of toolbar items is visible.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbpm.business.domain.repository.position.MserviceQueryRepository;
import kd.hrmp.hbpm.business.service.position.IPositionTplApplicationScopeService;
import kd.hrmp.hbpm.business.service.position.PositionTplApplicationScopeServiceImpl;

public class PositionTplOrgRrangeEdit extends HRDataBaseEdit implements TabSelectListener, BeforeF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(PositionTplOrgRrangeEdit.class);

    @Override
    public void initialize() {
        // Item clicks on "toolbarap" are routed to this plugin; "advcontoolbarap" is hooked
        // separately in registerListener.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar advcontoolbarap = this.getView().getControl("advcontoolbarap");
        BasedataEdit exceptionadminorg = this.getView().getControl("exceptionadminorg");
        BasedataEdit adminorg = this.getView().getControl("adminorg");
        //选单动态过滤
        exceptionadminorg.addBeforeF7SelectListener(this);
        // 监听Tab切换事件
        Tab tab = this.getView().getControl("tabap");
        // 监听工具栏按钮点击事件
        advcontoolbarap.addItemClickListener(this);
        // 监听F7选入前事件
        adminorg.addBeforeF7SelectListener(this);
        // Tab selection drives toolbar visibility in tabSelected, and both base-data fields share
        // one beforeF7Select handler that branches on the field name.
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The parent keeps each range as a JSON array such as
        // [{"adminorg.id":100,"containssubordinate":true}], the shape entry2Json writes. A null
        // string parses to null, and the fill methods then add no rows.
        String orgrange = (String) this.getView().getParentView().getModel().getValue("orgrange");
        List<Map<String, Object>> orgList = JSONObject.parseObject(orgrange, List.class);
        String exceptionrange = (String) this.getView().getParentView().getModel().getValue("exceptionrange");
        List<Map<String, Object>> exceptionOrgList = JSONObject.parseObject(exceptionrange, List.class);
        this.orgListString2Entry(orgList);
        this.exceptionListString2Entry(exceptionOrgList);


        // This initial visibility matches the first tab "tabpageap" and is the same pair that
        // tabSelected shows for that tab.
        this.getView().setVisible(Boolean.TRUE, new String[]{"advconbaritemap", "advconbaritemap1"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"advconbaritemap2", "advconbaritemap11"});
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Both of these items rewrite both range strings at once, so the parent receives the state
        // of both grids whichever tab is active.
        if (evt.getItemKey().equals("advconbaritemap1") || evt.getItemKey().equals("advconbaritemap11")) {

            String orgrange = entry2Json("adminorg.id", "containssubordinate", "entryentity");
            this.getView().getParentView().getModel().setValue("orgrange", orgrange);
            String exceptionrange = entry2Json("exceptionadminorg.id", "exceptionsubordinate", "entryentity1");
            this.getView().getParentView().getModel().setValue("exceptionrange", exceptionrange);
            // The values were set on the parent model, so the parent view's form action is sent to
            // deliver that change.
            this.getView().sendFormAction(this.getView().getParentView());


        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // A change to an organization or to its subordinate flag reserializes only the grid that
        // field belongs to. The other range string on the parent is left as it was.
        if ("adminorg".equals(name) || "containssubordinate".equals(name)) {
            String orgrange = entry2Json("adminorg.id", "containssubordinate", "entryentity");
            this.getView().getParentView().getModel().setValue("orgrange", orgrange);
            this.getView().sendFormAction(this.getView().getParentView());
        } else if ("exceptionadminorg".equals(name) || "exceptionsubordinate".equals(name)) {
            String exceptionrange = entry2Json("exceptionadminorg.id", "exceptionsubordinate", "entryentity1");
            this.getView().getParentView().getModel().setValue("exceptionrange", exceptionrange);
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * Walks the named entry rows and emits one JSON object per row whose organization id is
     * nonzero, keyed by the field names passed in. For example, rows (100, true) and (0, false) in
     * "entryentity" yield [{"adminorg.id":100,"containssubordinate":true}]. An empty grid yields
     * "[]".
     */
    private String entry2Json(String orgName, String containssubordinate, String entryentityName) {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryentity = model.getEntryEntity(entryentityName);
        List<Map<String, Object>> list = new ArrayList<>();
        entryentity.forEach(temp -> {
            Map<String, Object> map = new HashMap<>();
            long adminorgId = temp.getLong(orgName);
            if (adminorgId == 0) {
                // This return sits inside the lambda, so it skips only the current row with no
                // organization chosen.
                return;
            }
            map.put(orgName, adminorgId);
            map.put(containssubordinate, temp.getBoolean(containssubordinate));
            list.add(map);
        });
        return JSONObject.toJSONString(list);
    }

    private void orgListString2Entry(List<Map<String, Object>> orgList) {
        if (orgList == null || orgList.isEmpty()) {
            return;
        }
        for (Map<String, Object> temp : orgList) {
            // fastjson reads small numbers as Integer, so an Integer 0 is the only value skipped
            // here. Any other id, whether Integer or Long, is passed as it is to setValue.
            Object adminorgId = temp.get("adminorg.id");
            if (adminorgId instanceof Integer) {
                if (((Integer)adminorgId).intValue() == 0) {
                    continue;
                }
            }
            // The cast unboxes, so every stored entry must carry a boolean "containssubordinate".
            boolean containssubordinate = (boolean) temp.get("containssubordinate");
            // Rows are appended after whatever the grid already holds, one per stored
            // organization, in stored order.
            int row = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("adminorg", adminorgId, row);
            this.getModel().setValue("containssubordinate", containssubordinate, row);
        }

    }

    private void exceptionListString2Entry(List<Map<String, Object>> orgList) {
        if (orgList == null || orgList.isEmpty()) {
            return;
        }
        for (Map<String, Object> temp : orgList) {
            if (temp.get("exceptionadminorg.id") instanceof Integer) {
                if (((Integer)temp.get("exceptionadminorg.id")).intValue() == 0) {
                    continue;
                }
            }
            // The exception id is turned into a long through its string form, so Integer and Long
            // values from the JSON end up as the same long.
            long adminorgId = Long.valueOf(String.valueOf(temp.get("exceptionadminorg.id")));
            boolean containssubordinate = (boolean) temp.get("exceptionsubordinate");
            int row = this.getModel().createNewEntryRow("entryentity1");
            this.getModel().setValue("exceptionadminorg", adminorgId, row);
            this.getModel().setValue("exceptionsubordinate", containssubordinate, row);
        }

    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();

        // "tabpageap" shows the range grid's pair advconbaritemap and advconbaritemap1;
        // "tabpageap1" shows the exception pair. Other tab keys change nothing.
        if (tabKey.equals("tabpageap")) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"advconbaritemap", "advconbaritemap1"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"advconbaritemap2", "advconbaritemap11"});
        } else if (tabKey.equals("tabpageap1")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"advconbaritemap", "advconbaritemap1"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"advconbaritemap2", "advconbaritemap11"});
        }
    }

    /**
     * @see BeforeF7SelectListener#beforeF7Select(BeforeF7SelectEvent)
     * 选组织，则判断所选组织范围内
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        DynamicObjectCollection dailogApplicationscope = this.getModel().getEntryEntity("entryentity");
        // Expands the current range grid into organization ids, with subordinates where a row is
        // flagged.
        List<Long> dailogIdsAndSubOrgIds = getSubOrgIds(dailogApplicationscope);
        if ("exceptionadminorg".equals(fieldKey)) {
            List<Long> applicationscopeOrgIds = new ArrayList<>(16);
            List<Long> subOrgId = this.getSubOrgId();
            applicationscopeOrgIds.addAll(dailogIdsAndSubOrgIds);
            QFilter qFilter = new QFilter("id", "in", applicationscopeOrgIds);
            QFilter subOrgIdQFilter = new QFilter("org.id", "in", subOrgId);
            // The exception picker accepts only organizations whose id is in the expanded range
            // and whose org is under the grandparent's orgfield. With an empty range grid, the id
            // list passed to "in" is empty.
            QFilter andQfilter = qFilter.and(subOrgIdQFilter);
            LOGGER.info("PositionTplOrgRrangeEdit exceptionadminorg filter orgIds :{}", applicationscopeOrgIds.toString());
            beforeF7SelectEvent.getCustomQFilters().add(andQfilter);
        } else if ("adminorg".equals(fieldKey)) {
            List<Long> subOrgId = this.getSubOrgId();
            // The range picker requires only that the organization's org lies under the
            // grandparent's orgfield. An unset orgfield gives an empty id list.
            QFilter qFilter = new QFilter("org.id", "in", subOrgId);
            beforeF7SelectEvent.getCustomQFilters().add(qFilter);
        }
    }

    /**
     * Splits the range rows. Unflagged rows contribute their own id. Flagged ids are passed to
     * queryAllSubOrg with the current date, and each returned "orgId" is added, or 0 when the key
     * is missing. For example, rows (10, false) and (20, true) give [10] plus the ids the query
     * returns for 20; whether 20 itself appears depends on that result.
     */
    private List<Long> getSubOrgIds(DynamicObjectCollection dailogApplicationscope) {
        List<Long> containsSubOrgIds = new ArrayList<>(dailogApplicationscope.size());
        List<Long> result = new ArrayList<>(dailogApplicationscope.size());
        dailogApplicationscope.forEach((temp) -> {
            if (temp.getBoolean("containssubordinate")) {
                containsSubOrgIds.add(temp.getLong("adminorg.id"));
            } else {
                result.add(temp.getLong("adminorg.id"));
            }
        });
        List<Map<String, Long>> maps = MserviceQueryRepository.getInstance().queryAllSubOrg(containsSubOrgIds, new Date());
        List<Long> contailsOrg = maps.stream().map(temp -> temp.getOrDefault("orgId", 0L)).collect(Collectors.toList());
        result.addAll(contailsOrg);
        return result;
    }

    private List<Long> getSubOrgId() {
        // The organization is read from the grandparent view's "orgfield", so this form has to be
        // opened two levels below the form that holds that field.
        DynamicObject org = (DynamicObject)this.getView().getParentView().getParentView().getModel().getDataEntity().get("orgfield");
        if (org == null) {
            return Lists.newArrayList();
        } else {
            long id = org.getLong("id");
            IPositionTplApplicationScopeService positionTplApplicationScopeService = new PositionTplApplicationScopeServiceImpl();
            return positionTplApplicationScopeService.getSubOrgId(id);
        }
    }

    private void showOrgTeamView() {

    }
}
