/*
 * Tests the template list's type tree and its filtering. Setup seeds two template types, numbered
 * "01" and "02", and one enabled template of each, then opens the list. The tree renders a root
 * node followed by the types ordered by number. Clicking a type node limits rows to that type, and
 * clicking the root restores all. A second test checks that the tree is rebuilt after an operation
 * succeeds and left alone after one fails.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import static kd.hrmp.hbpm.TestHost.seed;
import static kd.hrmp.hbpm.formplugin.web.position.PositionTplApplicationscopeEditTest.id;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.hrmp.hbpm.TestHost;

class PositionTplListTest {
    private long mgr, dev;
    private ListView view;

    @BeforeEach
    void setUp() {
        TestHost.reset();
        dev = id(seed("hbpm_positiontpltype", "number", "02", "name", "研发类"));
        mgr = id(seed("hbpm_positiontpltype", "number", "01", "name", "管理类"));
        seed("hbpm_positiontpl", "number", "T1", "posttpltype", mgr, "enable", "1");
        seed("hbpm_positiontpl", "number", "T2", "posttpltype", dev, "enable", "1");
        view = TestHost.open(new ListShowParameter(), "hbpm_positiontpllist");
    }

    private String tree() {
        // The host's description of the list exposes the rendered tree as one string, so
        // whole-tree comparisons are possible.
        return (String) view.describe().get("tree");
    }

    @Test
    void typeTreeFiltersTemplates() {
        // Types appear by number, so `mgr` ("01") precedes `dev` ("02") even though it was seeded
        // second.
        assertEquals("全部(1)[管理类(" + mgr + ") 研发类(" + dev + ")]", tree());
        view.getTreeView().treeNodeClick("1", String.valueOf(mgr));
        assertEquals(1, view.getRows().size());
        assertEquals("T1", view.getRows().get(0).getString("number"));
        // The root node has id "1" and an empty parent, and clicking it clears the type filter.
        view.getTreeView().treeNodeClick("", "1");
        assertEquals(2, view.getRows().size());
        assertEquals("hbpm_positiontpl", ((FilterContainer) view.getControl("filtercontainerap")).getBillFormId());
        assertFalse(((Search) view.getControl("searchap")).getListeners(SearchEnterListener.class).isEmpty());
    }

    @Test
    void onlySuccessfulOperationsRebuildTheTree() {
        String before = tree();
        long added = id(seed("hbpm_positiontpltype", "number", "00", "name", "新类"));
        // This id matches no row, so delete fails and the newly seeded type must not show up in
        // the tree yet.
        view.select(1001999999999999L);
        assertFalse(view.invokeOperation("delete").isSuccess());
        assertEquals(before, tree());
        view.select(view.getRows().get(0).getPkValue());
        assertTrue(view.invokeOperation("disable").isSuccess());
        // A successful disable rebuilds the tree, and the new type numbered "00" now sorts first.
        assertTrue(tree().startsWith("全部(1)[新类(" + added + ") 管理类"), tree());
        long more = id(seed("hbpm_positiontpltype", "number", "000", "name", "更新类"));
        // Refresh succeeds even with a selection matching no row, and it also rebuilds the tree.
        view.select(1001999999999999L);
        assertTrue(view.invokeOperation("refresh").isSuccess());
        assertTrue(tree().contains("更新类(" + more + ")"), tree());
    }
}
