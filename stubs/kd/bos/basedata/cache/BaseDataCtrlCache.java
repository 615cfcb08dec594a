// Stand-in of the platform (kd.bos): a plain in-memory replacement for running the plug-ins here.
// The cache is not here: clearing it prints what was asked.
package kd.bos.basedata.cache;

public class BaseDataCtrlCache {
    public static void clearBaseDataUseRange(String entityName, Long orgId) {
        System.out.println("clearBaseDataUseRange " + entityName + " " + orgId);
    }
}
