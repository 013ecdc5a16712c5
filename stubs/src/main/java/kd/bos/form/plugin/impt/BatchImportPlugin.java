// Stand-in for the host platform (kd.bos): a batch import. importData() is the host's part: it hands
// the records to beforeSave, then saves those left (base data given by number, the rest as given).
package kd.bos.form.plugin.impt;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class BatchImportPlugin {
    protected ImportContext ctx;

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    public ImportLogger importData(String entity, Map<String, Object> option, List<ImportBillData> billdatas) {
        ctx = new ImportContext(option);
        ImportLogger logger = new ImportLogger();
        beforeSave(billdatas, logger);
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        for (ImportBillData billdata : billdatas) {
            JSONObject data = billdata.getData();
            DynamicObject row = helper.queryOne("", new QFilter[]{new QFilter("number", "=", data.getString("number"))});
            if (row == null || "new".equals(option.get("importtype"))) {
                row = helper.generateEmptyDynamicObject();
            }
            for (Map.Entry<String, Object> field : data.entrySet()) {
                DynamicProperty property = row.getDataEntityType().getProperty(field.getKey());
                Object value = field.getValue();
                if (property instanceof BasedataProp && value instanceof JSONObject) {
                    DynamicObject ref = new HRBaseServiceHelper(((BasedataProp) property).getBaseEntityId())
                            .queryOne("", new QFilter[]{new QFilter("number", "=", ((JSONObject) value).getString("number"))});
                    // A number that matches no row leaves the field null and logs nothing, whereas
                    // the host import reports such a row as failed in its import log.
                    value = ref == null ? null : ref.getPkValue();
                }
                row.set(field.getKey(), property == null ? value : property.convert(value));
            }
            helper.saveOne(row);
        }
        return logger;
    }
}
