/*
 * Keeps one shared instance with one helper bound to hbpm_positionchangemsg and reads a message by
 * its id.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Position change messages (hbpm_positionchangemsg).
 */
public class HBPMMsgRepository {
    private static final HBPMMsgRepository INSTANCE = new HBPMMsgRepository();
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_positionchangemsg");

    private HBPMMsgRepository() {
    }

    public static HBPMMsgRepository getInstance() {
        return INSTANCE;
    }

    /** The message with that id, or null. */
    public DynamicObject queryMsgById(Long id) {
        // Only id, number and changetime are selected, so callers can read no other fields on the
        // result.
        return helper.queryOne("id,number,changetime", id);
    }
}
