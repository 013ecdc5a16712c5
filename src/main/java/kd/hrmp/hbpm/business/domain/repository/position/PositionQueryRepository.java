/*
 * Keeps one shared instance with one helper bound to hbpm_positionhr and reads position versions
 * by id.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Position versions (hbpm_positionhr).
 */
public class PositionQueryRepository {
    private static final PositionQueryRepository INSTANCE = new PositionQueryRepository();
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_positionhr");

    private PositionQueryRepository() {
    }

    public static PositionQueryRepository getInstance() {
        return INSTANCE;
    }

    /** The position versions with those ids, with their effective range. */
    public DynamicObject[] queryPositionFId(Collection<Long> ids) {
        // Only the listed fields are selected, and rows come back in ascending id order. An id
        // with no row is simply missing from the array.
        return helper.query("id,boid,number,name,bsed,bsled", new QFilter[]{new QFilter("id", "in", ids)}, "id");
    }
}
