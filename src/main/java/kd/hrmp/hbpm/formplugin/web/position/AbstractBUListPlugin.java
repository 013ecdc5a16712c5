/*
 * Limits list filter columns and F7 selectors to base data that the current user can see through
 * HR org permissions. The field set names the filter fields this limit applies to. The permission
 * result is fetched once per page, held in a field, and serialized into the page cache so later
 * requests for the same page reuse it. filterColumnSetFilter and filterContainerBeforeF7Select
 * both read it through getPermOrgResult and add no filter when the user has permission on all
 * orgs. Filters added to filter columns are also saved in the page cache under
 * "hisCustomQFilters", keyed by field name.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hrmp.hbpm.business.utils.PermHelper;

public class AbstractBUListPlugin extends HRDataBaseList {
    /**
     * Entries are either plain fields or dotted paths. isAddBUFilter compares them with the field
     * name minus its last segment, so "job.jobseq.name" matches the entry "job.jobseq".
     */
    private final Set<String> set = new HashSet<>(Arrays.asList("positiontype", "group", "positionclassify", "adminorg", "keyposition", "deputytype", "job.jobseq", "job.jobfamily", "job.jobclass", "parent", "changedesc", "jobscm", "job", "jobgradescm", "joblevelscm","positionbo.org","positionbo.adminorg","position.adminorg","position.org"));
    private HasPermOrgResult hasPermOrgResult;
    public static final String ORG_PERM_CACHE_KEY = "org_perm_result";

    /**
     * Both getters return the same set. They are public and non-final, so a subclass can make them
     * differ.
     */
    public Set<String> getCommonConditionFieldSet() {
        return set;
    }

    public Set<String> getFilterSchemaFieldSet() {
        return set;
    }

    /**
     * The bill form id of the list view names the entity used in the permission lookup.
     */
    public String getEntityName() {
        return ((ListView) this.getView()).getBillFormId();
    }

    public String getAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        //列表查询初始化默认值
        String isFirst = getPageCache().get("first");
        if (isFirst != null && HRStringUtils.equals(isFirst, "false")) {
            return;
        }
        List<FilterColumn> columnList = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : columnList) {
            String fieldName = filterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, "org.name")) {
                filterColumn.setDefaultValue("");
                getPageCache().put("first", "false");
                return;
            }
        }
    }

    public HasPermOrgResult getPermOrgResult() {
        // The result is looked up in order: the instance field, then the page cache, then
        // PermHelper. A freshly fetched result is serialized into the cache.
        if (hasPermOrgResult == null) {
            String orgPermString = getPageCache().get(ORG_PERM_CACHE_KEY);
            if (orgPermString == null) {
                hasPermOrgResult = PermHelper.getHRPermOrg(getAppId(), getEntityName());
                getPageCache().put(ORG_PERM_CACHE_KEY, ((HasPermOrgResultImpl) hasPermOrgResult).toSerializeStr());
            } else {
                hasPermOrgResult = HasPermOrgResultImpl.fromSerializeStr(orgPermString);
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
                    // Each deserialized org id is rebuilt as a Long from its string form, so the
                    // list holds Long values whatever numeric type the deserializer produced.
                    for (int i = 0; i < hasPermOrgs.size(); i++) {
                        hasPermOrgs.set(i, Long.parseLong(hasPermOrgs.get(i) + ""));
                    }
                }
            }

        }
        return hasPermOrgResult;
    }


    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        Set<String> fieldSet = this.getCommonConditionFieldSet();
        String fieldName = args.getFieldName();
        if (this.isAddBUFilter(fieldSet, fieldName)) {
            HasPermOrgResult permOrgResult = getPermOrgResult();
            // A user with permission on all orgs gets no extra filter.
            if (!permOrgResult.hasAllOrgPerm()) {
                Map<String, List<String>> customQFilterMap = null;
                String hisCustomQFilters = this.getPageCache().get("hisCustomQFilters");
                if (HRStringUtils.isNotEmpty(hisCustomQFilters)) {
                    customQFilterMap = SerializationUtils.fromJsonString(hisCustomQFilters, Map.class);
                } else {
                    customQFilterMap = Maps.newHashMapWithExpectedSize(16);
                }
                // The text before the first dot names the property on the main entity. For
                // example, "job.jobseq.name" gives "job".
                String fieldNameInMainEntity = fieldName.substring(0, fieldName.indexOf("."));
                DynamicProperty dynamicProperty = ((FilterColumn) args.getSource()).getEntityType().getProperty(fieldNameInMainEntity);
                // 根据字段层级取对应的基础资料实体（至多嵌套两层基础资料）
                String entityName = getBaseEntityName(fieldName, dynamicProperty);
                // If no base data entity can be resolved, nothing is added or cached.
                if (!HRStringUtils.isEmpty(entityName)) {
                    QFilter baseDataFilter = PermHelper.getBaseDataFilter(entityName, permOrgResult.getHasPermOrgs());
                    args.getCustomQFilters().add(baseDataFilter);
                    List<String> customQFilters = Lists.newArrayListWithCapacity(10);
                    customQFilters.add(baseDataFilter.toSerializedString());
                    customQFilterMap.put(fieldName, customQFilters);
                    // The whole map is serialized again, so filters saved earlier for other fields
                    // stay in the cache.
                    this.getPageCache().put("hisCustomQFilters", SerializationUtils.toJsonString(customQFilterMap));
                }
            }

        }
    }

    /**
     * For a two-part path such as "adminorg.name", this returns the base entity of the top
     * property. For a longer path such as "job.jobseq.name", it returns the base entity of the
     * second-level property on the referenced type. It returns null when the needed level is not
     * base data.
     */
    private String getBaseEntityName(String fieldName, DynamicProperty dynamicProperty) {
        String entityName = null;
        if (!(dynamicProperty instanceof BasedataProp)) {
            return entityName;
        }
        BasedataProp basedataProp = ((BasedataProp) dynamicProperty);
        String[] array = fieldName.split("\\.");
        if (array.length == 2) {
            entityName = basedataProp.getBaseEntityId();
        } else {
            DynamicProperty subDp = basedataProp.getDynamicComplexPropertyType().getProperty(array[1]);
            if (subDp instanceof BasedataProp) {
                entityName = ((BasedataProp) subDp).getBaseEntityId();
            }
        }
        return entityName;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        Set<String> fieldSet = this.getFilterSchemaFieldSet();
        String fieldName = args.getFieldName();
        if (this.isAddBUFilter(fieldSet, fieldName)) {
           HasPermOrgResult permOrgResult = getPermOrgResult();
            if (!permOrgResult.hasAllOrgPerm()) {
                // The entity comes straight from the selector's referenced entity, so no path
                // resolution is needed here.
                String entityName = args.getRefEntityId();
                QFilter baseDataFilter = PermHelper.getBaseDataFilter(entityName, permOrgResult.getHasPermOrgs());
                args.getCustomQFilters().add(baseDataFilter);
            }
        }
    }


    /**
     * For example, "parent" stays "parent" and "position.adminorg.name" becomes
     * "position.adminorg". An empty set always gives false.
     */
    private boolean isAddBUFilter(Set<String> fieldSet, String fieldName) {
        String bdName;
        if (!fieldName.contains(".")) {
            bdName = fieldName;
        } else {
            bdName = fieldName.substring(0, fieldName.lastIndexOf("."));
        }

        return !CollectionUtils.isEmpty(fieldSet) && fieldSet.contains(bdName);
    }

}
