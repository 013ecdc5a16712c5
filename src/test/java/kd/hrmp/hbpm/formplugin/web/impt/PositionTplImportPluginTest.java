/*
 * Tests PositionTplImportPlugin.importData on a store seeded with orgs ORG1 and ORG2 and three
 * templates under ORG1: P001 and P002 enabled, and P009 disabled. Each run checks the log message
 * recorded for each row index and the failed count, then reads the store back to see which rows
 * were saved.
 */
package kd.hrmp.hbpm.formplugin.web.impt;

import static kd.hrmp.hbpm.TestHost.seed;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.TestHost;

class PositionTplImportPluginTest {
    /**
     * These are the expected log texts; a row that breaks more than one rule gets them
     * concatenated, as row 4 shows with DUP followed by SEP.
     */
    private static final String DUP = "编码不能重复;";
    private static final String NAME = "名称不能与已启用数据重复;";
    private static final String SEP = "名称不允许有特殊的分隔符（!_/\\），请修改。";
    private final HRBaseServiceHelper store = new HRBaseServiceHelper("hbpm_positiontpl");

    @BeforeEach
    void setUp() {
        TestHost.reset();
        long bu = seed("bos_org", "number", "ORG1").getLong("id");
        seed("bos_org", "number", "ORG2");
        seed("hbpm_positiontpl", "number", "P001", "name", "经理", "org", bu, "enable", "1");
        seed("hbpm_positiontpl", "number", "P002", "name", "工程师", "org", bu, "enable", "1");
        seed("hbpm_positiontpl", "number", "P009", "name", "旧岗", "org", bu, "enable", "0");
    }

    /**
     * Builds a row in the shape the importer receives: the name as a zh_CN multilingual object and
     * the org as a reference by number.
     */
    private static ImportBillData row(int index, String number, String name, String org) {
        JSONObject data = new JSONObject();
        data.put("number", number);
        data.put("name", new JSONObject(Collections.singletonMap("zh_CN", name)));
        data.put("org", new JSONObject(Collections.singletonMap("number", org)));
        return new ImportBillData(data, index);
    }

    private static ImportLogger run(String type, Map<Integer, String> expected, int failed, ImportBillData... rows) {
        ImportLogger logger = new PositionTplImportPlugin().importData("hbpm_positiontpl",
                Collections.singletonMap("importtype", type), new ArrayList<>(Arrays.asList(rows)));
        // Map equality compares content only, so the TreeMap copy just orders the entries in a
        // failure message.
        assertEquals(expected, new TreeMap<>(logger.getLogs()));
        assertEquals(failed, logger.getFailed());
        return logger;
    }

    private static Map<Integer, String> logs(Object... indexMessage) {
        Map<Integer, String> result = new TreeMap<>();
        for (int i = 0; i < indexMessage.length; i += 2) {
            result.put((Integer) indexMessage[i], (String) indexMessage[i + 1]);
        }
        return result;
    }

    private DynamicObject[] find(String number) {
        return store.query("", new QFilter[]{new QFilter("number", "=", number)}, "id");
    }

    @Test
    void newImportSavesGoodRowsAndLogsTheRest() {
        ImportBillData good = row(8, "P010", "主管", "ORG1");
        // The grade is given by name only, so the test expects it to land in lowjobgradetext while
        // the lowjobgrade reference stays null.
        good.getData().put("lowjobgrade", JSONObject.parseObject("{\"importprop\":\"name\",\"name\":\"P5\"}"));
        // Row 1 reuses an enabled template's name. Rows 2 and 3 repeat each other's number, so
        // both fail. Row 4 clashes with P001 and also contains "_". Rows 6 and 7 use "/", "!" or
        // "\". That makes six failures. Row 5 passes because only enabled names count and a number
        // held by a disabled template may be reused.
        run("new", logs(1, NAME, 2, DUP, 3, DUP, 4, DUP + SEP, 6, SEP, 7, SEP), 6,
                row(1, "P020", "经理", "ORG1"), row(2, "P021", "A", "ORG1"), row(3, "P021", "B", "ORG1"),
                row(4, "P001", "a_b", "ORG1"), row(5, "P009", "旧岗", "ORG1"), row(6, "P022", "c/d", "ORG1"),
                row(7, "P023", "e!f\\", "ORG1"), good);
        assertEquals(2, find("P009").length);
        assertEquals(0, find("P021").length);
        DynamicObject saved = find("P010")[0];
        assertEquals("P5", saved.getString("lowjobgradetext"));
        assertNull(saved.get("lowjobgrade"));
        assertEquals("ORG1", saved.getString("org.number"));
        // Three seeded templates plus rows 5 and 8 give five.
        assertEquals(5, store.query("", null, "id").length);
    }

    @Test
    void updateRules() {
        // Row 1 tries to move P001 to another org and is rejected with the org-change message. Row
        // 2 renames P001 to P002's enabled name. Row 3 keeps P002's own name and passes. Row 4
        // moves the disabled P009 to ORG2 and passes. The count stays at three because update
        // creates nothing.
        run("update", logs(1, "创建组织不允许修改", 2, NAME), 2, row(1, "P001", "经理", "ORG2"),
                row(2, "P001", "工程师", "ORG1"), row(3, "P002", "工程师", "ORG1"), row(4, "P009", "主管", "ORG2"));
        assertEquals("ORG1", find("P001")[0].getString("org.number"));
        assertEquals("ORG2", find("P009")[0].getString("org.number"));
        assertEquals(3, store.query("", null, "id").length);
    }
}
