package kd.hrmp.hbpm.business.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Shows the base data of a page of rows as it was on a date.
 */
public class PositionHisQueryPageUtil {
    /**
     * Each listed base-data field of each row is replaced by the version of the referenced record
     * (same boid) in effect on the date. A reference without such a version is left as it is.
     */
    public static void batchPositionHisList(String fields, DynamicObjectCollection rows, Date date) {
        if (rows == null || rows.isEmpty() || date == null) {
            return;
        }
        for (String field : fields.split(",")) {
            String name = field.trim();
            // The type is read from the first row, so all rows are taken to share one type.
            DynamicProperty prop = rows.get(0).getDataEntityType().getProperty(name);
            // Unknown names and fields that are not base data are passed over.
            if (!(prop instanceof BasedataProp)) {
                continue;
            }
            Set<Long> boids = new HashSet<>();
            for (DynamicObject row : rows) {
                DynamicObject ref = row.getDynamicObject(name);
                if (ref != null) {
                    boids.add(boid(ref));
                }
            }
            // No references in any row, so no query for this field.
            if (boids.isEmpty()) {
                continue;
            }
            Map<Long, DynamicObject> versions = new HashMap<>();
            QFilter[] filters = {new QFilter("boid", "in", boids), PositionUtils.getHisFilter(date)};
            // Newest bsed first, so when two versions both match the date, e.g. one started in
            // March and one in June, the June one is kept.
            for (DynamicObject version : new HRBaseServiceHelper(((BasedataProp) prop).getBaseEntityId()).query("", filters, "bsed desc")) {
                versions.putIfAbsent(version.getLong("boid"), version);
            }
            for (DynamicObject row : rows) {
                DynamicObject ref = row.getDynamicObject(name);
                if (ref != null && versions.containsKey(boid(ref))) {
                    // The whole reference is swapped for the dated version; other fields of the
                    // row are untouched.
                    row.set(name, versions.get(boid(ref)));
                }
            }
        }
    }

    private static long boid(DynamicObject ref) {
        long boid = ref.getLong("boid");
        // A record with boid 0 stands for itself and is matched by its own id.
        return boid == 0L ? ref.getLong("id") : boid;
    }

    private PositionHisQueryPageUtil() {
    }
}
