// Stand-in of the platform (kd.bos): a plain in-memory replacement for running the plug-ins here.
package kd.bos.form.plugin.impt;

import java.util.Map;

public class ImportContext {
    private final String entityName;
    private final Map<String, Object> option;

    public ImportContext(String entityName, Map<String, Object> option) {
        this.entityName = entityName;
        this.option = option;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
