package kd.hrmp.hbpm.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.IFormView;

/**
 * The job grade and level range of a position or template: the text fields (lowjobgradetext ...) that
 * mirror the chosen grades and levels, as the template import writes them.
 */
public class JobLevelGradeRangeUtil {
    private static final JobLevelGradeRangeUtil INSTANCE = new JobLevelGradeRangeUtil();
    /**
     * Each name pairs with a mirror named name + "text", e.g. lowjobgrade and lowjobgradetext.
     */
    private static final String[] FIELDS = {"lowjobgrade", "highjobgrade", "lowjoblevel", "highjoblevel"};

    private JobLevelGradeRangeUtil() {
    }

    public static JobLevelGradeRangeUtil getInstance() {
        return INSTANCE;
    }

    /** Fills each text mirror from the name of the chosen grade or level; a field without a choice keeps its text. */
    public void afterBindData(AbstractFormDataModel model, IFormView view) {
        DynamicObject data = model.getDataEntity();
        for (String field : FIELDS) {
            String textField = field + "text";
            // A page lacking either field of a pair skips that pair.
            if (data == null || !data.containsProperty(field) || !data.containsProperty(textField)) {
                continue;
            }
            Object chosen = model.getValue(field);
            // With no choice the text is left alone, so text written by the import stays.
            if (chosen instanceof DynamicObject) {
                model.setValue(textField, ((DynamicObject) chosen).getString("name"));
                // The value changes after binding, so the control is refreshed to show it.
                view.updateView(textField);
            }
        }
    }
}
