package kd.hrmp.hbpm.business.utils;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The HR org permissions of the current user.
 */
public class PermHelper {
    /** The HR org view. */
    public static final String HR_ORG_VIEW = "15";
    /** The view permission item. */
    public static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /** The orgs in which the current user may view the entity of the app. */
    public static HasPermOrgResult getHRPermOrg(String appId, String entityNum) {
        // For the user of the current request, in the HR org view and for the view permission item
        // only.
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), HR_ORG_VIEW, appId,
                entityNum, PERM_ITEM_VIEW, false);
    }

    /** The same, for an entity of the org-and-position app (homs). */
    public static HasPermOrgResult getHRPermOrg(String entityNum) {
        // The app is always homs, whatever the entity.
        return getHRPermOrg("homs", entityNum);
    }

    /** Base-data rows created by one of these orgs. */
    public static QFilter getBaseDataFilter(String entityNum, List<Long> orgIds) {
        return new QFilter("createorg", "in", orgIds);
    }

    private PermHelper() {
    }
}
