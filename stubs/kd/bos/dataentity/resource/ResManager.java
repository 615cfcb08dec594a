// Stand-in of the platform (kd.bos): a plain in-memory replacement for running the plug-ins here.
// No resource bundles here: the given text is the text.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
