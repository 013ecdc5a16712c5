// Stand-in for the host platform (kd.bos): the options an import runs with.
package kd.bos.form.plugin.impt;

import java.util.Map;

public class ImportContext {
    private final Map<String, Object> option;

    public ImportContext(Map<String, Object> option) {
        this.option = option;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
