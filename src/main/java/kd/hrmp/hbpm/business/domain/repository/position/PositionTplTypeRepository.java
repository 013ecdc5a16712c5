/*
 * Keeps one shared instance with one helper bound to hbpm_positiontpltype and lists the types as a
 * DataSet.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import kd.bos.algo.DataSet;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Position template types (hbpm_positiontpltype).
 */
public class PositionTplTypeRepository {
    private static final PositionTplTypeRepository INSTANCE = new PositionTplTypeRepository();
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_positiontpltype");

    private PositionTplTypeRepository() {
    }

    public static PositionTplTypeRepository getInstance() {
        return INSTANCE;
    }

    /** Every type's id and name, by number ascending. */
    public DataSet queryAllIdNameByNumberAsc() {
        // The first argument names the DataSet. The null filter applies no condition, so every row
        // comes back, sorted by number ascending.
        return helper.queryDataSet("PositionTplTypeRepository.queryAllIdNameByNumberAsc", "id,name", null, "number asc");
    }
}
