package kd.hrmp.hbpm.business.service.position;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Writes the position-template parameters of an org to its templates: whether positions made from
 * them may change template fields (ismodify), and which (modifyfieldrange, none when not modifiable).
 */
public class PositionTplFieldRangeSyncService {
    public void syncPositionTplFieldRange(Long orgId, boolean modifiable, DynamicObjectCollection fieldRange) {
        List<Long> fieldIds = new ArrayList<>();
        // When not modifiable the range stays empty, so every template's modifyfieldrange is
        // cleared even if rows were passed.
        if (modifiable && fieldRange != null) {
            fieldRange.forEach(row -> fieldIds.add(DynamicObject.toLong(row.getRaw("fbasedataid"))));
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_positiontpl");
        // All templates of the org, enabled or not.
        DynamicObject[] templates = helper.query("", new QFilter[]{new QFilter("org", "=", orgId)}, "id");
        for (DynamicObject template : templates) {
            MulBasedataProp rangeProp = (MulBasedataProp) template.getDataEntityType().getProperty("modifyfieldrange");
            template.set("ismodify", modifiable);
            // The ids go through the property's convert rather than being set as a plain list.
            template.set("modifyfieldrange", rangeProp.convert(fieldIds));
        }
        // One update for all templates of the org.
        helper.update(templates);
    }
}
