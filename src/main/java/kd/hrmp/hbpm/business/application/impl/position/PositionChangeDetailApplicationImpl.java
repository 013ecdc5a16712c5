/*
 * Turns a list of change-detail ids into display-ready ChangeDetailBo objects. getChangeDetail
 * reads the matching detail rows through PositionChangeDetailRepository and copies their stored
 * fields into a ChangeDetailBo. It then looks up the property that propkey names on the entity
 * that changeentity names. display renders the before and after values against that property, and
 * name fetches the referenced row for base data. The result follows the repository's row order,
 * not the order of detailIds.
 */
package kd.hrmp.hbpm.business.application.impl.position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.application.position.IPositionChangeDetailApplication;
import kd.hrmp.hbpm.business.domain.bo.position.ChangeDetailBo;
import kd.hrmp.hbpm.business.domain.repository.position.PositionChangeDetailRepository;

/**
 * Turns the stored before/after values of change details into display text: base data shows the
 * referenced row's name, a combo its item's name, anything else its text.
 */
public class PositionChangeDetailApplicationImpl implements IPositionChangeDetailApplication {
    @Override
    public List<ChangeDetailBo> getChangeDetail(List<Long> detailIds) {
        List<ChangeDetailBo> result = new ArrayList<>();
        // A null or empty id list gives a new empty list and runs no query, so callers never get
        // null back.
        if (detailIds == null || detailIds.isEmpty()) {
            return result;
        }
        for (DynamicObject detail : PositionChangeDetailRepository.getInstance().queryDetailsByIds(detailIds)) {
            ChangeDetailBo bo = new ChangeDetailBo();
            bo.setDetailId(detail.getLong("id"));
            bo.setPropKey(detail.getString("propkey"));
            bo.setChangEntity(detail.getString("changeentity"));
            bo.setBeforeValue(detail.getString("beforevalue"));
            bo.setAfterValue(detail.getString("aftervalue"));
            // When the entity or the key is missing, prop stays null, and display then returns
            // both stored values unchanged.
            DynamicProperty prop = HRStringUtils.isEmpty(bo.getChangEntity()) || bo.getPropKey() == null ? null
                    : MetadataServiceHelper.getDataEntityType(bo.getChangEntity()).getProperty(bo.getPropKey());
            bo.setBeforeValueDisplay(display(prop, bo.getBeforeValue()));
            bo.setAfterValueDisplay(display(prop, bo.getAfterValue()));
            result.add(bo);
        }
        return result;
    }

    /**
     * The kind of property decides the text. Multi base data is checked first, then single base
     * data, then combo. Any other property, or a null prop, shows the stored value itself. An
     * empty or null value is returned as it came.
     */
    private static String display(DynamicProperty prop, String value) {
        if (HRStringUtils.isEmpty(value)) {
            return value;
        }
        if (prop instanceof MulBasedataProp) {
            // The stored value holds comma-separated ids, and fbasedataid of the item type gives
            // the entity they point to. For example, "12, 34" splits into "12" and "34" after
            // trimming, each becomes its row's name, and the names are joined again with commas.
            String entity = ((BasedataProp) ((MulBasedataProp) prop).getItemType().getProperty("fbasedataid")).getBaseEntityId();
            return Arrays.stream(value.split(",")).map(id -> name(entity, id.trim())).collect(Collectors.joining(","));
        }
        if (prop instanceof BasedataProp) {
            return name(((BasedataProp) prop).getBaseEntityId(), value);
        }
        if (prop instanceof ComboProp) {
            // getItemByName supplies the item text for the stored value; when it finds nothing,
            // the raw value is shown instead.
            String item = ((ComboProp) prop).getItemByName(value);
            return item == null ? value : item;
        }
        return value;
    }

    /** The name of the referenced row; the stored value itself when there is no such row. */
    private static String name(String entity, String id) {
        // Only a signed digit string is looked up, so "abc" comes back as "abc" with no query. A
        // digit string beyond long range makes Long.valueOf throw.
        DynamicObject row = id.matches("-?\\d+") ? new HRBaseServiceHelper(entity).queryOne("name", Long.valueOf(id)) : null;
        return row == null ? id : row.getString("name");
    }
}
