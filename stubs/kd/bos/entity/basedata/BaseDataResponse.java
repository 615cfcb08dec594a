// Stand-in of the platform (kd.bos): a plain in-memory replacement for running the plug-ins here.
package kd.bos.entity.basedata;

import java.util.List;

public class BaseDataResponse {
    private final boolean success;
    private final String errorMsg;
    private final List<String> result;

    public BaseDataResponse(boolean success, String errorMsg, List<String> result) {
        this.success = success;
        this.errorMsg = errorMsg;
        this.result = result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public List<String> getResult() {
        return result;
    }
}
