// Stand-in of the platform (kd.bos): a plain in-memory replacement for running the plug-ins here.
// The cache is not here: clearing it prints what was asked.
package kd.bos.basedata.cache;

public class BaseDataCtrlCacheMrg {
    public static String getType4BaseDataFilter() {
        return "basedatafilter";
    }

    public static void clearCache(String type, String key) {
        System.out.println("clearCache " + type + " " + key);
    }
}
