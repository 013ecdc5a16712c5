// Stand-in for the host platform (kd.bos): the log of a batch import, row by row.
package kd.bos.entity.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportLogger {
    private final Map<Integer, String> logs = new LinkedHashMap<>();
    private int failed;

    public void log(Integer index, String message) {
        logs.merge(index, message, String::concat);
    }

    public void fail() {
        failed++;
    }

    public Map<Integer, String> getLogs() {
        return logs;
    }

    public int getFailed() {
        return failed;
    }
}
