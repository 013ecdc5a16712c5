/*
 * Keeps one shared instance with one helper bound to hbpm_reviselog and loads logs by one id or by
 * many.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Position revise logs (hbpm_reviselog), each with its corrected fields in entryentity.
 */
public class ReviseLogRepository {
    private static final ReviseLogRepository INSTANCE = new ReviseLogRepository();
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_reviselog");

    private ReviseLogRepository() {
    }

    public static ReviseLogRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Gives the log with that id, or null when there is none.
     */
    public DynamicObject queryById(Long id) {
        return helper.queryOne("", id);
    }

    public DynamicObject[] queryByIds(Collection<Long> ids) {
        // Rows come back in ascending id order; an id with no log is simply missing from the
        // array.
        return helper.query("", new QFilter[]{new QFilter("id", "in", ids)}, "id");
    }
}
