/*
 * Tests three position-history lists: the change-detail list, the revise-log list and the per-org
 * position list. Before each test the host store is reset and seeded with two versions of one
 * admin org and two versions of one position. Org version A runs to 2023-12-31 and org version B
 * starts 2024-01-01, and both org rows share boid `a`. Position versions Old (closed, not current,
 * disabled) and New (open-ended, current, enabled) both point at org `b`. Each test opens a list,
 * then checks shown cells, the forms that hyperlinks open and the notifications raised.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import static kd.hrmp.hbpm.TestHost.*;
import static kd.hrmp.hbpm.formplugin.web.position.PositionListTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.utils.PositionUtils;

class PositionLogListTest {
    /**
     * Both org rows carry boid `a`, so they are two versions of one org, and the org name a list
     * shows depends on which version is valid at the date in use.
     */
    static final long a = 1001000000000201L, b = 1001000000000202L;
    long old, now;

    @BeforeEach
    void seedPositions() {
        // Reset comes first so every test sees only the rows seeded here plus its own.
        reset();
        seed(ORG, "id", a, "boid", a, "name", "A", "bsed", "2020-01-01", "bsled", "2023-12-31");
        seed(ORG, "id", b, "boid", a, "name", "B", "bsed", "2024-01-01");
        // The same flag feeds iscurrentversion and enable, so Old is both a history version and
        // disabled.
        old = pos("Old", b, "2023-01-01", "2023-12-31", "0");
        now = pos("New", b, "2024-01-01", null, "1");
    }

    /**
     * The position number is set equal to its name, so number columns and captions can be asserted
     * with the same text.
     */
    static long pos(String name, long org, String bsed, String bsled, String current) {
        return seed(POS, "number", name, "name", name, "adminorg", org, "bsed", bsed, "bsled", bsled,
                "iscurrentversion", current, "enable", current).getLong("id");
    }

    /**
     * Reads keys and values in alternating pairs into an insertion-ordered map. An odd-length
     * argument list fails on the last key with an index error, and a non-String key fails the
     * cast.
     */
    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /**
     * Reads display-formatted shown rows rather than raw data. String.valueOf turns an absent
     * value into the text "null", which is why the assertions expect that word.
     */
    static List<Object> cells(ListView view, int row, String... keys) {
        return Arrays.stream(keys).map(k -> String.valueOf(view.getShownRows().get(row).get(k))).collect(Collectors.toList());
    }

    /**
     * Results follow the order of the keys, and a missing custom param yields null in its slot.
     */
    static List<Object> params(FormView view, String... keys) {
        return Arrays.stream(keys).map(view.getFormShowParameter()::getCustomParam).collect(Collectors.toList());
    }

    /**
     * Prefix for fields of the detail entry nested inside each event entry.
     */
    static final String D = "evententry.detailentry.";

    /**
     * Seeds one change record holding a single event entry whose target is the given position.
     * `his` may be null for an event with no earlier version.
     */
    long event(long position, String date, Long his, Object... details) {
        return seed("hbpm_positionchangedetail", "position", position, "evententry", l(m("changedate", date,
                "hisposition", his, "targetposition", position, "detailentry", l(details)))).getLong("id");
    }

    @Test
    void changeDetails() {
        long why = seed("hbss_changereason").getLong("id");
        // One record with three event entries. The first is dated 2024-03-01 and has two details
        // with the old version as history. The second is dated 2023-06-01. The third has no date
        // but carries the change reason. The quick filter below (date on or after 2024-01-01, or
        // reason equal to `why`) keeps the first and third entries, giving three detail rows.
        long row = seed("hbpm_positionchangedetail", "position", now, "evententry", l(m("changedate", "2024-03-01", "operatetime", "2024-03-01 00:00:00",
                "hisposition", old, "targetposition", now, "detailentry", l(m("propkey", "adminorg", "changeentity", POS, "beforevalue", "" + a, "aftervalue", "" + b),
                m("propkey", "enable", "changeentity", POS, "beforevalue", "1", "aftervalue", "0"))), m("changedate", "2023-06-01", "detailentry", l(m("propkey", "name", "changeentity", POS))),
                m("changereason", why, "operatetime", "2024-05-01 00:00:00", "detailentry", l(m("propkey", "number", "changeentity", POS))))).getLong("id");
        // A separate record dated 2023-01-01 falls outside the quick filter, so it appears only in
        // the unfiltered list opened later.
        event(seed(POS, "name", "Third").getLong("id"), "2023-01-01", null, m("propkey", "number", "changeentity", POS));
        ListShowParameter parameter = new ListShowParameter();
        // `searchchangedate` and `searchchangereason.id` are search aliases. The assertion below
        // checks that opening the list rewrote the same QFilter objects to the real event-entry
        // properties.
        QFilter quick = new QFilter("searchchangedate", ">=", PositionUtils.formatDate("2024-01-01"));
        parameter.getListFilterParameter().getQFilters().add(quick.or(new QFilter("searchchangereason.id", "=", why)));
        ListView view = open(parameter, "hbpm_positionchangedetaillist");
        assertEquals(l("evententry.changedate", "evententry.changereason.id"), l(quick.getProperty(), quick.getNests(false).get(0).getFilter().getProperty()));
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            shown.addAll(cells(view, i, D + "propkey", D + "beforevalue", D + "aftervalue"));
        }
        // Expected order puts the reason-only entry's number detail first, with no values. Then
        // comes the org detail, with ids `a` and `b` shown as names A and B, and then the enable
        // detail, with "1" and "0" shown as labels.
        assertEquals(l("编码", "null", "null", "行政组织", "A", "B", "使用状态", "可用", "禁用"), shown);
        assertEquals(3, view.getRows().size());
        // Row 1 is the org detail. Its event names Old as the history position, so the bill opens
        // in history mode for Old and not for the record's current position.
        view.clickHyperLink(1, "position.name");
        FormShowParameter bill = view.getShownForms().get(0).getFormShowParameter();
        assertEquals("homs_positionbill 岗位 - Old " + old + " showHistory", String.join(" ", bill.getFormId(), bill.getCaption(),
                bill.getCustomParam("position"), bill.getCustomParam("operationStatus")));
        ListView all = list("hbpm_positionchangedetaillist");
        // In the unfiltered list row 0 is the Third record, which has no history position, so the
        // caption uses that position's own name.
        all.clickHyperLink(0, "position.name");
        assertEquals("岗位 - Third", all.getShownForms().get(0).getFormShowParameter().getCaption());
        // Deleting the record while the list still shows it makes the next hyperlink click report
        // deleted data instead of opening a form.
        new HRBaseServiceHelper("hbpm_positionchangedetail").deleteByFilter(new QFilter("id", "=", row).toArray());
        all.clickHyperLink(1, "position.name");
        assertEquals(l("error: 数据已被删除，请检查。"), all.getNotifications());
    }

    @Test
    void reviseLogs() {
        List<Object> fixes = new ArrayList<>();
        // Each of the four fixed fields stores the two position version ids as its before and
        // after values. The detail form must resolve these ids into per-field display values.
        for (String field : new String[]{"name", "enable", "adminorg", "bsed"}) {
            fixes.add(m("revisefieldname", field, "revisebefore", old, "reviseafter", now));
        }
        long log = seed("hbpm_reviselog", "positionbo", now, "creator", seed("bos_user", "name", "Ann").getLong("id"),
                "createtime", "2024-02-03 04:05:06", "entryentity", fixes).getLong("id");
        // A second log on the old version, used to check the position filter.
        long other = seed("hbpm_reviselog", "positionbo", old, "entryentity", l(m("reviseafter", old))).getLong("id");
        ListView view = list("hbpm_reviseloglist");
        // versiondate is rendered as "bsed ~ bsled" of the logged version, and an open end prints
        // as null. For example, New gives "2024-01-01 ~ null".
        assertEquals("[2024-01-01 ~ null][2023-01-01 ~ 2023-12-31]", cells(view, 0, "versiondate") + "" + cells(view, 1, "versiondate"));
        // The position param is passed as a bracketed id list, and only logs whose positionbo is
        // Old come back.
        ListView one = list("hbpm_reviseloglist", "position", "[" + old + "]");
        assertEquals(l(other), one.getRows().stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
        view.select(log);
        // Opens the detail form for the selected log. Its entry rows are read from the first shown
        // child form.
        view.invokeOperation("viewdetail_donothing");
        List<Object> shown = new ArrayList<>();
        for (DynamicObject row : view.getShownForms().get(0).getModel().getEntryEntity("reviselogdetail")) {
            shown.addAll(l(row.getString("revisefieldname"), row.getString("revisebefore"), row.getString("reviseafter")));
        }
        // Name values carry a locale suffix. Org shows B on both sides because both versions sit
        // under org `b`. Enable reads disabled then enabled because Old has "0" and New has "1".
        assertEquals(l("名称", "Old(zh_CN)", "New(zh_CN)", "使用状态", "禁用", "可用", "行政组织", "B", "B", "生效日期", "2023-01-01", "2024-01-01"), shown);
        // Row 3 (the bsed row) also carries header data: the New version's number and name, the
        // log creator, the creation time and New's version range.
        DynamicObject row = view.getShownForms().get(0).getModel().getEntryRowEntity("reviselogdetail", 3);
        assertEquals("New,New,Ann,2024-02-03 04:05:06,2024-01-01 ~ null", String.join(",", row.getString("positionnumber"),
                row.getString("positionname"), row.getString("revisepersonname"), row.getString("revisetime"), row.getString("bsed")));
    }

    @Test
    void orgPositions() {
        // A current position under an unrelated org, which must not appear in org `b`'s list.
        pos("Z", seed(ORG, "name", "Z").getLong("id"), "2020-01-01", null, "1");
        // currentObjectPKId selects org `b`, so only the current version New is listed, and the
        // org name is that of the currently valid version B.
        ListView current = list("hbpm_orgpositionlist", "currentObjectPKId", "" + b);
        assertEquals(l("New", "B", 1), l(numbers(current).get(0), cells(current, 0, "adminorg.name").get(0), current.getRows().size()));
        assertEquals("1", current.getFilterColumns().get(0).getDefaultValue());
        // Only the first two list columns are fixed.
        assertEquals(l(true, true, false, false), current.getListColumns().stream().map(c -> c.isFixed()).collect(Collectors.toList()));
        // Because a bill references New, clicking its number opens that bill read-only.
        long bill = seed("homs_positionbill", "position", now).getLong("id");
        current.clickHyperLink(0, "number");
        FormView opened = current.getShownForms().get(0);
        assertEquals(l("readOnly", "岗位 - New", bill), l(params(opened, "operationStatus").get(0),
                opened.getFormShowParameter().getCaption(), opened.getModel().getDataEntity().getPkValue()));
        // A searchdate of 2023-06-01 switches to history: Old is listed, and the org shows A, the
        // version valid on that date.
        ListView then = list("hbpm_orgpositionlist", "currentObjectPKId", "" + b, "customvariables", Collections.singletonMap("searchdate", "2023-06-01"));
        assertEquals(l("Old", "A"), cells(then, 0, "number", "adminorg.name"));
        then.clickHyperLink(0, "number");
        // Without the view permission on the bill form the click only raises an error.
        assertEquals(l("error: 无“岗位申请单”的“查看”权限，请联系管理员。"), then.getNotifications());
        seed("perm_permgrant", "user", USER, "app", "homs", "entity", "homs_positionbill", "permitem", "47150e89000000ac");
        then.clickHyperLink(0, "number");
        // Once the permission is granted, Old opens in history mode with the org history fields,
        // and hasPositionBill is false because no bill points at Old.
        assertEquals(l("showHistory", "adminorg,parent", "false"), params(then.getShownForms().get(0), "operationStatus", "historyField", "hasPositionBill"));
        new HRBaseServiceHelper(POS).deleteByFilter(new QFilter("id", "=", old).toArray());
        then.clickHyperLink(0, "number");
        // Index 1 because the permission error from the earlier click stays in the list as entry
        // 0.
        assertEquals("error: 数据已被删除，请刷新页面。", then.getNotifications().get(1));
    }
}
