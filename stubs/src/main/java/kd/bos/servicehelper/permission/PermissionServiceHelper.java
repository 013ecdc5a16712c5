// Stand-in for the host platform (kd.bos): permissions answered from grant rows in the store.
// perm_orgperm (user, app, entity, org): a user without any row has all orgs, else the granted ones
// (with their subordinates in bos_org when asked);
// perm_permgrant (user, app, entity, permitem): a specific permission needs a row;
// perm_datarule (user, entity, property, cp, value): a user's data rule on a base-data entity.
// A blank app, entity or permitem in a row stands for any.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
                                                  String permItemId, boolean includeSub) {
        DynamicObject[] grants = new HRBaseServiceHelper("perm_orgperm").query("user,app,entity,org",
                new QFilter[]{new QFilter("user", "=", userId)}, "id");
        if (grants.length == 0) {
            return new HasPermOrgResultImpl(true, new ArrayList<>());
        }
        Set<Long> orgs = new LinkedHashSet<>();
        for (DynamicObject grant : grants) {
            if (matches(grant, "app", appId) && matches(grant, "entity", entityNum)) {
                orgs.add(DynamicObject.toLong(grant.getRaw("org")));
            }
        }
        if (includeSub) {
            DynamicObject[] all = new HRBaseServiceHelper("bos_org").query("id,parent", null, "id");
            for (boolean added = true; added; ) {
                added = false;
                for (DynamicObject org : all) {
                    if (orgs.contains(DynamicObject.toLong(org.getRaw("parent")))) {
                        added |= orgs.add(org.getLong("id"));
                    }
                }
            }
        }
        return new HasPermOrgResultImpl(false, new ArrayList<>(orgs));
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return Arrays.stream(new HRBaseServiceHelper("perm_permgrant").query("user,app,entity,permitem",
                        new QFilter[]{new QFilter("user", "=", userId)}, null))
                .anyMatch(grant -> matches(grant, "app", appId) && matches(grant, "entity", entityNum)
                        && matches(grant, "permitem", permItemId));
    }

    /** The user's data rule on a base-data entity, its rows and-ed together; null when none. */
    public static QFilter getDataRule(long userId, String entityNum) {
        QFilter rule = null;
        for (DynamicObject row : new HRBaseServiceHelper("perm_datarule").query("user,entity,property,cp,value",
                new QFilter[]{new QFilter("user", "=", userId), new QFilter("entity", "=", entityNum)}, "id")) {
            String cp = row.getString("cp").trim().toLowerCase();
            String value = row.getString("value");
            Object arg = cp.endsWith("in") && value != null ? Arrays.asList(value.split("\\s*,\\s*")) : value;
            QFilter one = new QFilter(row.getString("property"), cp, arg);
            rule = rule == null ? one : rule.and(one);
        }
        return rule;
    }

    private static boolean matches(DynamicObject grant, String field, String asked) {
        String value = grant.getString(field);
        return value == null || value.trim().isEmpty() || value.equals(asked);
    }
}
