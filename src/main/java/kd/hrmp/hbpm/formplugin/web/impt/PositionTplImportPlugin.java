/*
 * Checks position template rows during a batch import, just before they are saved. beforeSave
 * reads the "importtype" option to decide whether this import creates new records, then calls
 * beforeCheck. The first pass of beforeCheck groups rows by number and collects numbers and names
 * in the request language. It also rewrites the four grade and level fields. Enabled templates
 * matching those names and numbers are then queried once, and a second pass checks each row
 * against the batch and the query results. A row that fails is logged once at its start index,
 * counted as failed and removed from the list, so only passing rows reach the save.
 */
package kd.hrmp.hbpm.formplugin.web.impt;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.domain.repository.position.PositionTplRepository;

import org.apache.commons.collections4.MapUtils;

public class PositionTplImportPlugin extends BatchImportPlugin {

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // The parent's processing runs first, so the checks see the rows as the parent left them.
        super.beforeSave(billdatas, logger);
        boolean isNewType = isNewType();
        beforeCheck(isNewType, billdatas, logger);
    }

    /**
     * 导入前校验，校验名称是否重复，编码是否重复，名称中是否有特殊字符，创建组织是否被修改
     *
     * @param isNewType 是否新增导入
     */
    private void beforeCheck(boolean isNewType, List<ImportBillData> billdatas, ImportLogger logger) {
        // Rows that share a number end up in one list, and a list longer than one means the number
        // is repeated inside this batch. The starting capacity is twice the row count.
        Map<String, List<ImportBillData>> groupByNumberMap = new HashMap<>(billdatas.size() << 1);
        // The language tag selects which translation of the multilingual name is checked and
        // queried.
        String langTag = RequestContext.get().getLang().toString();
        List<String> numberList = new ArrayList<>(billdatas.size() << 1);
        List<String> nameList = new ArrayList<>(billdatas.size() << 1);
        billdatas.forEach(temp -> {
            JSONObject data = temp.getData();
            List<ImportBillData> groupByList = groupByNumberMap.get(data.getString("number"));
            if (groupByList == null) {
                groupByList = new ArrayList<>(16);
            }
            groupByList.add(temp);
            groupByNumberMap.put(data.getString("number"), groupByList);
            numberList.add(data.getString("number"));
            //名称国际化
            Map<String, String> tempNameMap = (Map<String, String>) data.get("name");
            nameList.add(tempNameMap.get(langTag));

            //职等、职级字段的导入格式特殊，需要单独处理
            handleGradeAndLevelField(data, "lowjobgrade");
            handleGradeAndLevelField(data, "highjobgrade");
            handleGradeAndLevelField(data, "lowjoblevel");
            handleGradeAndLevelField(data, "highjoblevel");

        });
        // Each query runs once for the whole batch instead of once per row.
        DynamicObject[] queryByNameTplList = PositionTplRepository.getInstance().queryEnablePositionTplByName(nameList);
        DynamicObject[] queryByNumberTplList = PositionTplRepository.getInstance().queryEnablePositionTplByNumber(numberList);
        //分组name和number
        Map<String, List<DynamicObject>> repeatNameInDb = Arrays.asList(queryByNameTplList).stream().collect(Collectors.groupingBy(temp -> temp.getString("name")));
        Map<String, List<DynamicObject>> repeatNumberInDb = Arrays.asList(queryByNumberTplList).stream().collect(Collectors.groupingBy(temp -> temp.getString("number")));
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            ImportBillData billdata = it.next();
            JSONObject data = billdata.getData();
            String tempNumber = data.getString("number");
            JSONObject orgJsonObj = data.getJSONObject("org");
            String orgNunmber = orgJsonObj.getString("number");
            List<ImportBillData> extendedDataEntities = groupByNumberMap.get(tempNumber);
            StringBuilder errorMsg = new StringBuilder();
            //校验名称是否重复，编码是否重复
            boolean validateResult = true;
            // For new imports a number fails if it appears more than once in the batch or already
            // belongs to an enabled template. For example, two rows with number P001 both fail.
            if (isNewType && (extendedDataEntities.size() > 1 || repeatNumberInDb.get(tempNumber) != null)) {
                errorMsg.append(ResManager.loadKDString("编码不能重复;", "", ""));
                validateResult = false;
            }
            //名称数据中存在着国际化需要处理
            Map<String, String> tempNameMap = (Map<String, String>) data.get("name");
            String tempName = tempNameMap.get(langTag);
            if (isNewType && repeatNameInDb.get(tempName) != null) {
                errorMsg.append(ResManager.loadKDString("名称不能与已启用数据重复;", "", ""));
                validateResult = false;
            }
            // For updates, a name may match an enabled template only when that template has the
            // row's own number, meaning the row is updating itself. A match under any other number
            // fails.
            if (!isNewType && repeatNameInDb.get(tempName) != null) {
                List<DynamicObject> dynamicObjects = repeatNameInDb.get(tempName);
                boolean present = dynamicObjects.stream().filter(temp -> !tempNumber.equals(temp.getString("number"))).findFirst().isPresent();
                if (present) {
                    errorMsg.append(ResManager.loadKDString("名称不能与已启用数据重复;", "", ""));
                    validateResult = false;
                }
            }

            //校验名称中是否包含特殊字符
            if (!validateSepecialString(tempName)) {
                errorMsg.append(ResManager.loadKDString("名称不允许有特殊的分隔符（!_/\\），请修改。", "", ""));
                validateResult = false;
            }

            //校验组织，创建组织不允许修改
            if (!isNewType) {
                List<DynamicObject> dynamicObjects = repeatNumberInDb.get(tempNumber);
                boolean present = dynamicObjects != null && dynamicObjects.stream().filter(temp -> !temp.getString("org.number").equals(orgNunmber)).findFirst().isPresent();
                if (present) {
                    errorMsg.append(ResManager.loadKDString("创建组织不允许修改", "", ""));
                    validateResult = false;
                }
            }

            // Every failed check appends to the same builder, so one log entry lists all of a
            // row's problems.
            if (!validateResult) {
                logger.log(billdata.getStartIndex(), errorMsg.toString());
                logger.fail();
                // Removing through the iterator drops the row from the caller's list while it is
                // still being iterated.
                it.remove();
            }
        }
    }

    /**
     * 处理职等、职级字段的导入值
     */
    private void handleGradeAndLevelField(JSONObject data, String field) {
        // A key that is absent is left untouched.
        if (!data.containsKey(field)) {
            return;
        }
        JSONObject importField = data.getJSONObject(field);
        // A key that is present with a null value is replaced by an explicit null under the key
        // with the "text" suffix.
        if (importField == null) {
            data.remove(field);
            data.put(field + "text", null);
            return;
        }
        String importprop = importField.getString("importprop");
        // Only values imported by name are moved. For example, {importprop:"name", name:"G5"}
        // under lowjobgrade becomes lowjobgradetext = "G5", and the lowjobgrade key is removed.
        // Any other import property keeps the original object.
        if (!HRStringUtils.equals(importprop, "name")) {
            return;
        }
        String value = importField.getString(importprop);
        data.remove(field);
        data.put(field + "text", value);
    }

    /**
     * Returns false if the name contains any of ! _ \ /. A null name returns true.
     */
    private boolean validateSepecialString(String name) {
        if (name == null) {
            return true;
        }
        if (name.contains("!") || name.contains("_") || name.contains("\\") || name.contains("/")) {
            return false;
        }
        return true;
    }


    /**
     * 是否为新增导入
     */
    private boolean isNewType() {
        // With no options the import counts as not new. Only the exact text "new" in "importtype"
        // makes it a new import.
        Map<String, Object> option = ctx.getOption();
        if (MapUtils.isEmpty(option)) {
            return false;
        }
        Object importtype = option.get("importtype");
        return StringUtils.isBlank(importtype) ? false : StringUtils.equals("new", importtype.toString());
    }
}
