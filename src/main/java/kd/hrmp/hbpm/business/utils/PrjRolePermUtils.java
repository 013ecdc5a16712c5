package kd.hrmp.hbpm.business.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Data rules of the current user on the base data that project roles refer to.
 */
public class PrjRolePermUtils {
    private static final String ROLE_ENTITY = "hbpm_projectroles";

    /**
     * The current user's data-rule filter on the base data of that property of a project role (a
     * filter on the base-data rows); null when the property is not base data or there is no rule.
     */
    public static QFilter getDataRuleForBdProp(String propName) {
        // The property is looked up on the role entity, but the rule is fetched for the base data
        // it points to.
        DynamicProperty prop = MetadataServiceHelper.getDataEntityType(ROLE_ENTITY).getProperty(propName);
        // A null property is not an instance of BasedataProp either, so it also gives null.
        if (!(prop instanceof BasedataProp)) {
            return null;
        }
        return PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(), ((BasedataProp) prop).getBaseEntityId());
    }

    private PrjRolePermUtils() {
    }
}
