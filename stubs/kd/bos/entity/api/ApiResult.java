// Stand-in of the platform (kd.bos): a plain in-memory replacement for running the plug-ins here.
package kd.bos.entity.api;

public class ApiResult {
    private final Object data;

    public ApiResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
