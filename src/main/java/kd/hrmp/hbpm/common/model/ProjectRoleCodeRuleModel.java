package kd.hrmp.hbpm.common.model;

/**
 * The code-rule state of a page: the entity and org that the rule is looked up for, the numbers handed
 * out to the page and the numbers its rows hold when saved. Kept as JSON in the page cache.
 */
public class ProjectRoleCodeRuleModel {
    private String entityNumber;
    /**
     * The org id is held as text and handed to the code rule as such.
     */
    private String orgId;
    /**
     * Numbers handed out to the page; null once recycleNumber has given them back.
     */
    private String[] numbers;
    /**
     * Numbers the saved rows hold; these are kept when the rest go back.
     */
    private String[] currentNumbers;

    public ProjectRoleCodeRuleModel() {
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String[] getNumbers() {
        return numbers;
    }

    public void setNumbers(String[] numbers) {
        this.numbers = numbers;
    }

    public String[] getCurrentNumbers() {
        return currentNumbers;
    }

    public void setCurrentNumbers(String[] currentNumbers) {
        this.currentNumbers = currentNumbers;
    }
}
