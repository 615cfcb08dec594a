// Stand-in of the platform (kd.bos): a plain in-memory replacement for running the plug-ins here.
// Records per import row the messages logged and whether the row failed.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {
    private final Map<Integer, List<String>> logs = new TreeMap<>();
    private final List<Integer> failed = new ArrayList<>();
    private int current;

    public ImportLogger log(int index, String message) {
        current = index;
        logs.computeIfAbsent(index, k -> new ArrayList<>()).add(message);
        return this;
    }

    public ImportLogger logAll(int index, List<ImportLog> importLogs) {
        current = index;
        for (ImportLog importLog : importLogs) {
            log(index, importLog.getMessage());
        }
        return this;
    }

    /** Marks the row logged last as failed. */
    public ImportLogger fail() {
        if (!failed.contains(current)) {
            failed.add(current);
        }
        return this;
    }

    public Map<Integer, List<String>> getLogs() {
        return logs;
    }

    public List<Integer> getFailed() {
        return failed;
    }

    public static class ImportLog {
        private final String message;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
