package kd.hrmp.hbpm;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** What the tests do as the host: an empty store, seeded rows, forms opened as a user opens them. */
public final class TestHost {
    public static final long USER = 1001000000000001L;

    private TestHost() {
    }

    /**
     * Call before each test, so that rows, mutexes and the user of one test do not reach the next.
     */
    public static void reset() {
        HRBaseServiceHelper.clearAll();
        MutexHelper.clearAll();
        RequestContext.get().setCurrUserId(USER);
    }

    /** Saves a row of the entity from field, value pairs and returns it with its id. */
    public static DynamicObject seed(String entity, Object... fieldValues) {
        Map<String, Object> values = new LinkedHashMap<>();
        // Arguments alternate name and value; an odd count throws on the last name.
        for (int i = 0; i < fieldValues.length; i += 2) {
            // A repeated field keeps its last value; fields keep the order of first appearance.
            values.put((String) fieldValues[i], fieldValues[i + 1]);
        }
        return new HRBaseServiceHelper(entity).seed(values);
    }

    /** Opens the form with the parameter's custom params given as name, value pairs. */
    @SuppressWarnings("unchecked")
    public static <V extends FormView> V open(FormShowParameter parameter, String formId, Object... params) {
        parameter.setFormId(formId);
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        // The cast is unchecked, so asking for the wrong view type fails only where the result is
        // used.
        return (V) FormView.open(parameter, null);
    }
}
