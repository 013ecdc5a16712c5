package kd.hrmp.hbpm.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hrmp.hbpm.common.model.ProjectRoleCodeRuleModel;

/**
 * Numbers of project roles from the code rule of the model's entity and org.
 */
public class ProjectRoleCodeRuleHelper {
    /** Whether a code rule applies. */
    public static boolean isExist(ProjectRoleCodeRuleModel model) {
        return CodeRuleServiceHelper.isExist(model.getEntityNumber(), model.getOrgId());
    }

    /** Whether the rule lets users change the numbers it gives. */
    public static boolean isModify(ProjectRoleCodeRuleModel model) {
        return CodeRuleServiceHelper.isModifiable(model.getEntityNumber(), model.getOrgId());
    }

    /** count numbers from the rule. */
    public static String[] getBatchNumber(ProjectRoleCodeRuleModel model, int count) {
        return CodeRuleServiceHelper.getBatchNumber(model.getEntityNumber(), model.getOrgId(), count);
    }

    /**
     * Gives the numbers handed out to the model back to the rule: all of them when nothing was saved,
     * else those that the saved rows do not hold. The model then holds none.
     */
    public static void recycleNumber(ProjectRoleCodeRuleModel model, boolean notSaved) {
        // With no numbers handed out there is nothing to give back, and the model is left as it
        // is.
        if (model == null || model.getNumbers() == null || model.getNumbers().length == 0) {
            return;
        }
        List<String> unused = new ArrayList<>(Arrays.asList(model.getNumbers()));
        // A saved page with no currentNumbers gives back all of them too.
        if (!notSaved && model.getCurrentNumbers() != null) {
            // Handed out A1, A2, A3 and saved A2: A1 and A3 go back.
            unused.removeAll(Arrays.asList(model.getCurrentNumbers()));
        }
        CodeRuleServiceHelper.recycleNumbers(model.getEntityNumber(), model.getOrgId(), unused);
        // Cleared so a second call cannot give the same numbers back again.
        model.setNumbers(null);
    }

    private ProjectRoleCodeRuleHelper() {
    }
}
