/*
 * Carries one change detail from storage to display.
 * PositionChangeDetailApplicationImpl.getChangeDetail fills it. The accessors store and return
 * values with no checks.
 */
package kd.hrmp.hbpm.business.domain.bo.position;

/**
 * One changed field of a position change: the field, the entity it belongs to, and its values before
 * and after, stored and as shown.
 */
public class ChangeDetailBo {
    private Long detailId;
    /**
     * propKey and changEntity together locate the property in metadata that decides how the values
     * are rendered.
     */
    private String propKey;
    private String changEntity;
    /**
     * The raw stored strings, which may be ids or combo values rather than readable text.
     */
    private String beforeValue;
    private String afterValue;
    /**
     * Display text. It equals the raw value when no lookup applies or the lookup finds nothing.
     */
    private String beforeValueDisplay;
    private String afterValueDisplay;

    public Long getDetailId() {
        return detailId;
    }

    public void setDetailId(Long detailId) {
        this.detailId = detailId;
    }

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    public String getChangEntity() {
        return changEntity;
    }

    public void setChangEntity(String changEntity) {
        this.changEntity = changEntity;
    }

    public String getBeforeValue() {
        return beforeValue;
    }

    public void setBeforeValue(String beforeValue) {
        this.beforeValue = beforeValue;
    }

    public String getAfterValue() {
        return afterValue;
    }

    public void setAfterValue(String afterValue) {
        this.afterValue = afterValue;
    }

    public String getBeforeValueDisplay() {
        return beforeValueDisplay;
    }

    public void setBeforeValueDisplay(String beforeValueDisplay) {
        this.beforeValueDisplay = beforeValueDisplay;
    }

    public String getAfterValueDisplay() {
        return afterValueDisplay;
    }

    public void setAfterValueDisplay(String afterValueDisplay) {
        this.afterValueDisplay = afterValueDisplay;
    }
}
