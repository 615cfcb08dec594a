// Stand-in of the platform (kd.bos): a plain in-memory replacement for running the plug-ins here.
package kd.bos.dataentity.entity;

public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }
}
