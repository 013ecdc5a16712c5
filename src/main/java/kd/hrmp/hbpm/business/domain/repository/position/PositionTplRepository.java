/*
 * Keeps one shared instance with one helper bound to hbpm_positiontpl. Both lookups pair their
 * match filter with the enabled filter and sort the result by number.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Position templates (hbpm_positiontpl).
 */
public class PositionTplRepository {
    private static final PositionTplRepository INSTANCE = new PositionTplRepository();
    /**
     * One select list shared by both lookups, so their results carry the same fields.
     */
    private static final String FIELDS = "id,name,number,org,enable";
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_positiontpl");

    private PositionTplRepository() {
    }

    public static PositionTplRepository getInstance() {
        return INSTANCE;
    }

    /** Enabled templates whose name (in the current language) is one of these. */
    public DynamicObject[] queryEnablePositionTplByName(Collection<String> names) {
        // The two filters must both hold; a name that matches a disabled template returns nothing.
        return helper.query(FIELDS, new QFilter[]{new QFilter("name", "in", names), enabled()}, "number");
    }

    /** Enabled templates whose number is one of these. */
    public DynamicObject[] queryEnablePositionTplByNumber(Collection<String> numbers) {
        return helper.query(FIELDS, new QFilter[]{new QFilter("number", "in", numbers), enabled()}, "number");
    }

    /**
     * The enable flag is compared with the string "1", and each call builds a new filter.
     */
    private static QFilter enabled() {
        return new QFilter("enable", "=", "1");
    }
}
