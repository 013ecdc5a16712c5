package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads chosen fields of rows of any entity by id.
 */
public class CommonQueryRepository {
    private static final CommonQueryRepository INSTANCE = new CommonQueryRepository();

    private CommonQueryRepository() {
    }

    public static CommonQueryRepository getInstance() {
        return INSTANCE;
    }

    /** The rows of the entity with those ids, with the given fields (and id). */
    public DynamicObject[] loadColsInfoById(String entityName, Collection<String> fields, Collection<Long> ids) {
        // id is always selected first. Example: fields [name, number] give "id,name,number".
        String selectFields = "id," + String.join(",", fields);
        // Rows come sorted by id ascending. Ids with no row are simply absent.
        return new HRBaseServiceHelper(entityName).query(selectFields, new QFilter[]{new QFilter("id", "in", ids)}, "id");
    }
}
