/*
 * Drives position list, tree and bill forms through TestHost, starting each test from a reset
 * store. The tests cover row visibility and order, org-permission filters on filter columns,
 * change-message operations, and failure lookup in the future-data provider. They also cover the
 * admin-org tree with its include-child and effect-date options, the F7 tree narrowed by an
 * extension loaded through the service-loader, and the grade and level text mirrors on the
 * position form.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import static kd.hrmp.hbpm.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.list.ListCache;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.ext.PositionF7TreeOrgTreeIdsServiceExt;

class PositionListTest {
    static final String POS = "hbpm_positionhr", ORG = "haos_adminorghr";
    static final long ORG1 = 1001000000000101L, ORG2 = 1001000000000102L;

    @BeforeEach
    void clear() {
        reset();
    }

    static List<Object> l(Object... values) {
        return Arrays.asList(values);
    }

    static List<Object> numbers(ListView view) {
        return view.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    static ListView list(String formId, Object... params) {
        return open(new ListShowParameter(), formId, params);
    }

    /**
     * Compares only the first custom filter, which must be createorg over the single permitted org
     * ORG1, the shape PermHelper.getBaseDataFilter builds.
     */
    static void assertPerm(List<QFilter> filters) {
        assertEquals("createorg in " + l(ORG1), filters.get(0).getProperty() + " in " + filters.get(0).getValue());
    }

    @Test
    void positionListHidesAndOrders() {
        seed(ORG, "id", ORG1);
        seed(ORG, "id", ORG2);
        long t1 = seed("hbpm_positiontype", "number", "T1").getLong("id");
        long t2 = seed("hbpm_positiontype", "number", "T2").getLong("id");
        seed(POS, "number", "d", "adminorg", ORG2, "positiontype", t2, "datastatus", "1");
        seed(POS, "number", "b", "adminorg", ORG2, "positiontype", t1, "isleader", "1", "datastatus", "1");
        seed(POS, "number", "a", "adminorg", ORG2, "positiontype", t1, "datastatus", "1");
        seed(POS, "number", "c", "adminorg", ORG1, "datastatus", "1");
        seed(POS, "number", "pre", "adminorg", ORG1, "createmode", "3", "datastatus", "1");
        seed(POS, "number", "fut", "adminorg", ORG1, "datastatus", "0");
        // "pre" (createmode 3) and "fut" (datastatus 0) are hidden. ORG1 rows come first; ORG2
        // rows put type T1 before T2, with a before b even though b is a leader. showfuture brings
        // "fut" back after "c". The history bill form shows five of the six rows.
        assertEquals(l("c", "a", "b", "d"), numbers(list("hbpm_positionlist")));
        assertEquals(l("c", "fut", "a", "b", "d"), numbers(list("hbpm_positionlist", "showfuture", "true")));
        assertEquals(5, numbers(list("hbpm_positionlist", "billFormId", "homs_positionhis")).size());
    }

    @Test
    void buListFiltersByPermOrgs() {
        // Grants the test user ORG1 only, so every permission filter below is expected to name
        // just ORG1.
        seed("perm_orgperm", "user", USER, "org", ORG1);
        ListView view = list("hbpm_positionbulist");
        assertEquals("", view.getFilterColumns().get(0).getDefaultValue());
        assertPerm(view.filterColumn("adminorg.name").getCustomQFilters());
        assertPerm(view.filterColumn("job.jobseq.name").getCustomQFilters());
        // The per-column filters are also cached on the page under hisCustomQFilters; the check
        // covers both columns.
        String cached = view.getPageCacheValue("hisCustomQFilters");
        assertTrue(cached.contains("adminorg.name") && cached.contains("job.jobseq.name"));
        assertPerm(view.filterF7("adminorg.name").getCustomQFilters());
        assertTrue(view.filterColumn("number.name").getCustomQFilters().isEmpty());
        assertTrue(view.filterColumn("changedesc.name").getCustomQFilters().isEmpty());
        // After the grant is deleted, the open view and a new plugin bound to it still report
        // ORG1, so the permission result stays with the page. A freshly opened list then gets no
        // filter at all.
        new HRBaseServiceHelper("perm_orgperm").deleteByFilter(null);
        assertPerm(view.filterColumn("adminorg.name").getCustomQFilters());
        BasePositionBuListPlugin again = new BasePositionBuListPlugin();
        again.setView(view);
        assertEquals(l(ORG1), again.getPermOrgResult().getHasPermOrgs());
        assertTrue(list("hbpm_positionbulist").filterColumn("adminorg.name").getCustomQFilters().isEmpty());
        FilterColumn org = new FilterColumn("org.name", null, "x");
        // filterContainerInit must leave an unrelated column's default value untouched.
        again.filterContainerInit(new FilterContainerInitArgs(view, Collections.singletonList(org)));
        assertEquals("x", org.getDefaultValue());
        assertEquals("职位体系管理组织", new ListCache(list("hbpm_orgf7list").getPageCache(), "filtercontainerap").getFilterContainerTitle());
    }

    @Test
    void changeMessages() {
        // Each entry holds a message number and its change time, split at the first dash.
        for (String number : new String[]{"M1-2024-01-01", "M2-2024-02-01", "M3-2024-02-01"}) {
            seed("hbpm_positionchangemsg", "number", number.substring(0, 2), "changetime", number.substring(3));
        }
        ListView view = list("hbpm_positionchangemsglist");
        // Rows are listed by change time descending; M2 and M3 share a time and M3 is expected
        // first.
        assertEquals(l("M3", "M2", "M1"), numbers(view));
        OperateOption option = OperateOption.create();
        view.invokeOperation("delete_donothing", option);
        assertEquals("hbpm", option.getVariableValue("currbizappid"));
        seed("hbpm_positionchangemsg", "number", "M4", "changetime", "2024-03-01");
        // Retrysend with nothing selected does not refresh, so M4 stays unseen. After a row is
        // selected, retrysend reloads and M4 heads the list, making index 1 M3 when the row is
        // opened.
        view.invokeOperation("retrysend");
        assertEquals(3, view.getRows().size());
        view.select(view.getRows().get(0).getPkValue());
        view.invokeOperation("retrysend");
        assertEquals("M4", numbers(view).get(0));
        view.openRow(1);
        assertEquals("岗位异动消息-M3", view.getShownForms().get(0).getFormShowParameter().getCaption());
    }

    @Test
    void futureProviderFailures() {
        long p1 = seed(POS, "number", "1").getLong("id");
        long p2 = seed(POS, "number", "2").getLong("id");
        seed("homs_posefflog", "positionid", p1, "failreason", "first");
        seed("homs_posefflog", "positionid", p1, "failreason", "latest");
        seed("homs_posefflog", "positionid", p2, "failreason", "x");
        Map<Long, DynamicObject> fails = new HashMap<>();
        PositionFutureListDataProvider provider = new PositionFutureListDataProvider(fails);
        provider.setQuery(POS, new ArrayList<>(), "id", null, new ArrayList<>());
        // Only p1 is on the one-row page, so p2's log is never looked up. Of p1's two logs, the
        // one seeded later is the one kept.
        provider.getData(0, 1);
        assertEquals(Collections.singleton(p1), fails.keySet());
        assertEquals("latest", fails.get(p1).getString("failreason"));
    }

    /**
     * Set by seedTree for the tree tests; each test seeds its own tree after reset.
     */
    long root, child;

    void seedTree() {
        root = org("R", null, "2020-01-01");
        child = org("C", root, "2020-01-01");
        seed(POS, "number", "R", "adminorg", root);
        seed(POS, "number", "C", "adminorg", child);
    }

    /**
     * Seeds an enabled, current-version admin org with an optional parent and a start date.
     */
    static long org(String number, Long parent, String bsed) {
        return seed(ORG, "number", number, "parentorg", parent, "enable", "1", "iscurrentversion", "1", "bsed", bsed).getLong("id");
    }

    static int children(ListView view) {
        return view.getTreeModel().getRoot().getChildren().size();
    }

    @Test
    void orgTreeList() {
        seedTree();
        ListView view = list("hbpm_positiontreelist");
        // Initially only the root's own positions show; clicking the child switches to its
        // positions.
        assertEquals(l("R"), numbers(view));
        view.getTreeView().treeNodeClick(null, "" + child);
        assertEquals(l("C"), numbers(view));
        view.getModel().setValue("chkincludechild", "1");
        view.getTreeView().treeNodeClick(null, "" + root);
        // With chkincludechild set, clicking the root also takes in positions of orgs below it.
        assertEquals(l("R", "C"), numbers(view));
        seed(POS, "number", "L", "adminorg", org("L", root, "2020-01-01"));
        view.getTreeView().treeNodeClick(null, "" + child);
        // The tree keeps the nodes it already loaded, so the new org L is not counted yet.
        assertEquals(1, children(view));
        org("N", root, "2025-01-01");
        view.getModel().setValue("effectdate", "2024-01-01");
        // Changing the effect date reloads the tree. N starts after that date and stays out, which
        // leaves C and L under the root, and the list shows the root's positions with its
        // children's.
        assertEquals(2, children(view));
        assertEquals(l("R", "C", "L"), numbers(view));
    }

    /**
     * Extension found through a META-INF/services file; it narrows the F7 tree to the single org
     * held in only.
     */
    public static class OneOrg extends PositionF7TreeOrgTreeIdsServiceExt {
        static long only;

        public List<Long> getPositionF7TreeOrgIds() {
            return Collections.singletonList(only);
        }
    }

    @Test
    void f7Tree(@TempDir File dir) throws Exception {
        seedTree();
        File services = new File(dir, "META-INF/services/" + PositionF7TreeOrgTreeIdsServiceExt.class.getName());
        services.getParentFile().mkdirs();
        Files.write(services.toPath(), OneOrg.class.getName().getBytes());
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The context loader must see the services file while the form opens. It is restored right
        // after, so the later opens in this test run without the extension.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[]{dir.toURI().toURL()}, loader));
        OneOrg.only = child;
        ListView view = list("hbpm_positionf7tree");
        Thread.currentThread().setContextClassLoader(loader);
        // The extension's org reaches the list through the bizQFilterKey parameter, and only C's
        // position shows.
        assertTrue(view.getFormShowParameter().<String>getCustomParam("bizQFilterKey").contains("" + child));
        assertEquals(l("C"), numbers(view));
        ListView rooted = list("hbpm_positionf7tree", "adminorg.id", "" + child);
        // An explicit adminorg.id roots the tree at that org and sets no bizQFilterKey.
        assertNull(rooted.getFormShowParameter().getCustomParam("bizQFilterKey"));
        assertEquals("" + child, rooted.getTreeModel().getRoot().getId());
        org("N", root, "2025-01-01");
        ListView dated = list("hbpm_positionf7tree", "showEnableDate", "1", "positionChartDate", "2024-06-01");
        // With showEnableDate, positionChartDate acts as the tree date. N starts after it and is
        // left out, and the effectdate field is disabled.
        assertEquals(1, children(dated));
        assertFalse(dated.getEnable("effectdate"));
    }

    @Test
    void positionEditMirrors() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(seed(POS, "lowjobgrade", seed("hbjm_jobgradehr", "name", "G").getPkValue(),
                "highjoblevel", seed("hbjm_joblevelhr", "name", "L").getPkValue(), "highjobgradetext", "kept").getPkValue());
        IDataModel model = open(parameter, POS).getModel();
        // G and L are filled from the chosen records' names. highjobgradetext keeps "kept" because
        // no high grade is chosen, and lowjobleveltext stays null for the same reason, as
        // JobLevelGradeRangeUtil.afterBindData leaves texts without a choice.
        assertEquals(l("G", "kept", null, "L"), l(model.getValue("lowjobgradetext"), model.getValue("highjobgradetext"),
                model.getValue("lowjobleveltext"), model.getValue("highjobleveltext")));
    }
}
