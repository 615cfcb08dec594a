// Stand-in of the platform (kd.bos): a plain in-memory replacement for running the plug-ins here.
package kd.bos.entity.datamodel.events;

import java.util.Map;

public class BeforeImportDataEventArgs {
    private final Map<String, Object> sourceData;

    public BeforeImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }
}
