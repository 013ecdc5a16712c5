/*
 * Builds a read-only view of one position correction log, with one detail row for each corrected
 * field showing its value before and after the correction. The log id arrives as the custom
 * parameter "reviseLogId". The log's entry rows name the corrected fields. The before and after
 * position records are then loaded from hbpm_positionhr, limited to those columns plus bsed and
 * bsled. getDisplayValueByProp turns each stored value into text according to the field's property
 * type. The rows go into a fresh hbpm_reviselogdetail object, and createNewData hands that object
 * to the form as its data.
 */
package kd.hrmp.hbpm.formplugin.web.position;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRInteDateTimeUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hrmp.hbpm.business.domain.repository.position.CommonQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.ReviseLogRepository;

/**
 * 职位纠正明细
 */
public class ReviseLogDetailPlugin extends HRDataBaseEdit {
    private static final String REVISEFIELDNAME = "revisefieldname";
    private static final String REVISEBEFORE = "revisebefore";
    private static final String REVISEAFTER = "reviseafter";
    private static final String POSITIONNUMBER = "positionnumber";
    private static final String POSITIONNAME = "positionname";
    private static final String REVISEPERSONNAME = "revisepersonname";
    private static final String REVISETIME = "revisetime";
    private static final String BSED = "bsed";
    @Override
    public void createNewData(BizDataEventArgs e) {
        Long reviseLogId = getView().getFormShowParameter().getCustomParam("reviseLogId");
        DynamicObject reviseLogDyn = ReviseLogRepository.getInstance().queryById(reviseLogId);
        DynamicObjectCollection reviseDetailDynList = reviseLogDyn.getDynamicObjectCollection("entryentity");
        if (reviseDetailDynList != null && reviseDetailDynList.size() > 0) {
            // Collecting into a set loads each corrected column once, even when the log lists the
            // same field on several rows.
            Set<String> fieldkeySet = reviseDetailDynList.stream().map(reviseDetailDyn -> {
                return reviseDetailDyn.getString("revisefieldname");
            }).collect(Collectors.toSet());
            // bsed and bsled are always queried because getBsedRange reads them from the after
            // record, even when neither date was corrected.
            fieldkeySet.add("bsed");
            fieldkeySet.add("bsled");
            Set<Long> conditions = new HashSet<>(16);
            // Only the first entry row supplies the record ids, so every detail row compares
            // against the same before/after pair.
            Long reviseBeforeId = reviseDetailDynList.get(0).getLong("revisebefore");
            Long reviseAfterId = reviseDetailDynList.get(0).getLong("reviseafter");
            conditions.add(reviseBeforeId);
            conditions.add(reviseAfterId);
            DynamicObject[] queryDatas = CommonQueryRepository.getInstance().loadColsInfoById("hbpm_positionhr", fieldkeySet, conditions);
            // Records are keyed by id, and the first one wins on a duplicate. If the before and
            // after ids are equal, one record serves both sides.
            Map<Long, DynamicObject> queryDataMap = Arrays.stream(queryDatas).collect(Collectors
                    .toMap(data -> data.getLong("id"), data -> data, (v1, v2) -> v1));
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("hbpm_positionhr");
            DataEntityPropertyCollection mainEntityTypeProps = mainEntityType.getProperties();
            // Property metadata by field key; this gives both the type used for formatting and the
            // localized caption. On duplicate names the later property wins.
            Map<String, IDataEntityProperty> propMap = mainEntityTypeProps.stream().collect(Collectors
                    .toMap(data -> data.getName(), v1 -> v1, (v1, v2) -> v2));
            HRBaseServiceHelper reviseLogDetailHelper = new HRBaseServiceHelper("hbpm_reviselogdetail");
            // This empty object serves only as a container; its entry collection supplies the type
            // for each new row.
            DynamicObject reviseLog = reviseLogDetailHelper.generateEmptyDynamicObject();
            DynamicObjectCollection dyns = reviseLog.getDynamicObjectCollection("reviselogdetail");
            for (DynamicObject reviseDetailDyn : reviseDetailDynList) {
                String revisefieldname = reviseDetailDyn.getString("revisefieldname");
                // The same property formats both sides. When the field key has no property in the
                // entity, getDisplayValueByProp returns null for it.
                String beforeDisplayValue = getDisplayValueByProp(queryDataMap.get(reviseBeforeId), propMap.get(revisefieldname));
                String afterDisplayValue = getDisplayValueByProp(queryDataMap.get(reviseAfterId), propMap.get(revisefieldname));
                DynamicObject reviseLogDetail = new DynamicObject(dyns.getDynamicObjectType());
                // The row shows the field's localized display name rather than its key.
                reviseLogDetail.set(REVISEFIELDNAME, propMap.get(revisefieldname).getDisplayName().getLocaleValue());
                reviseLogDetail.set(REVISEBEFORE, beforeDisplayValue);
                reviseLogDetail.set(REVISEAFTER, afterDisplayValue);
                reviseLogDetail.set(POSITIONNUMBER, reviseLogDyn.getString("positionbo.number"));
                reviseLogDetail.set(POSITIONNAME, reviseLogDyn.getString("positionbo.name"));
                reviseLogDetail.set(REVISEPERSONNAME, reviseLogDyn.getString("creator.name"));
                // The creation time is formatted with the format configured for createtime on the
                // log's own entity.
                reviseLogDetail.set(REVISETIME, HRInteDateTimeUtil.formatDate(reviseLogDyn.getDataEntityType().getName(),
                        "createtime", reviseLogDyn.getDate("createtime")));
                // The effective range always comes from the after record, so every row of one log
                // shows the same range.
                reviseLogDetail.set(BSED, getBsedRange(queryDataMap.get(reviseAfterId)));
                dyns.add(reviseLogDetail);
            }
            // The data entity is replaced only here. A log without entry rows leaves the form's
            // default new data in place.
            e.setDataEntity(reviseLog);
        }
    }

    /**
     * Formats a position's start and end dates as "start ~ end" using the hbpm_positionhr field
     * formats. A missing date appears as the literal text null, so a record with a start date but
     * no end date gives "<formatted start> ~ null".
     */
    private String getBsedRange(DynamicObject position){
        Date bsed = position.getDate("bsed");
        Date bsled = position.getDate("bsled");
        String bsedstr = bsed == null ? "null" : HRInteDateTimeUtil.formatDate("hbpm_positionhr", "bsed", bsed);
        String bsledstr = bsled == null ? "null" : HRInteDateTimeUtil.formatDate("hbpm_positionhr", "bsled", bsled);
        return bsedstr + " ~ " + bsledstr;
    }

    /**
     * Returns display text for one property of a record, chosen by property type, or null when
     * there is no property. Multi-language text lists each language except GLang as
     * value(language) joined by commas. A combo shows the name of its selected item, a basedata
     * reference shows its display property, and a multi-basedata collection joins the referenced
     * names. Dates and date-times are formatted with the hbpm_positionhr formats. Every other case
     * falls back to the record's plain string value.
     */
    public static String getDisplayValueByProp(DynamicObject dyn, IDataEntityProperty prop) {
        if (prop == null) {
            return null;
        } else {
            String propName = prop.getName();
            if (prop instanceof MuliLangTextProp) {
                ILocaleString val = dyn.getLocaleString(propName);
                Set<String> allStr = new HashSet<>(4);
                Set<String> mulLangType = new HashSet<>(4);
                // The languages are copied into a HashSet and collected into allStr, another
                // HashSet, so the joined order is unspecified. For example, names "Manager" in
                // en_US and "经理" in zh_CN give "Manager(en_US),经理(zh_CN)" in either order.
                mulLangType.addAll(val.keySet());

                for (String type : mulLangType) {
                    if (!StringUtils.equals("GLang", type)) {
                        // A language that is absent from the value contributes an empty string
                        // before its suffix.
                        String subVal = val.getOrDefault(type, "");
                        allStr.add(subVal + "(" + type + ")");
                    }
                }

                return StringUtils.join(allStr.toArray(), ",");
            } else if (prop instanceof ComboProp) {
                ComboProp comboProp = (ComboProp)prop;
                if (dyn != null) {
                    // The stored combo value is matched against the item list, and the item's
                    // display name is returned.
                    return comboProp.getItemByName(dyn.getString(propName));
                }
            } else if (prop instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp)prop;
                if (dyn != null) {
                    DynamicObject propValue = dyn.getDynamicObject(propName);
                    if (propValue != null) {
                        // The referenced object is read through the column that the property
                        // declares as its display field.
                        return propValue.getString(basedataProp.getDisplayProp());
                    }
                }
            } else {
                if (prop instanceof MulBasedataProp) {
                    // Each row of the multi-basedata collection contributes the name of its
                    // referenced object, and the names are joined with commas.
                    return dyn.getDynamicObjectCollection(prop).stream().map((dy) -> {
                        return dy.getString("fbasedataid.name");
                    }).collect(Collectors.joining(","));
                }

                if (prop instanceof DateProp) {
                    if (dyn != null) {
                        // A missing date returns null here instead of reaching the string fallback
                        // below.
                        if(dyn.getDate(propName) == null){ return null; }
                        return HRInteDateTimeUtil.formatDate("hbpm_positionhr", propName, dyn.getDate(propName));
                    }
                } else if (prop instanceof DateTimeProp && dyn != null) {
                    if(dyn.getDate(propName) == null){ return null; }
                   return HRInteDateTimeUtil.formatDate("hbpm_positionhr", propName, dyn.getDate(propName));
                }
            }

            // Plain types land here, along with the typed branches that found no record or no
            // referenced object; a null record always yields null.
            return dyn != null ? dyn.getString(propName) : null;
        }
    }


}
