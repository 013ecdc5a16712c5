/*
 * Keeps one shared instance with one helper bound to homs_positionbill and finds a position's
 * bill.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Position bills (homs_positionbill).
 */
public class PositionBillQueryRepository {
    private static final PositionBillQueryRepository INSTANCE = new PositionBillQueryRepository();
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("homs_positionbill");

    private PositionBillQueryRepository() {
    }

    public static PositionBillQueryRepository getInstance() {
        return INSTANCE;
    }

    /** The latest bill of the position, or null. */
    public DynamicObject queryPositionBillByPositionId(Long positionId) {
        // Bills come back sorted by id, highest first, so "latest" here means the bill with the
        // largest id.
        DynamicObject[] bills = helper.query("id,number,position",
                new QFilter[]{new QFilter("position", "=", positionId)}, "id desc");
        // When the position has no bill, the empty array gives null.
        return bills.length == 0 ? null : bills[0];
    }
}
