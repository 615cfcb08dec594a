// Stand-in of the platform (kd.bos): a plain in-memory replacement for running the plug-ins here.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final int startIndex;
    private final JSONObject data;

    public ImportBillData(int startIndex, JSONObject data) {
        this.startIndex = startIndex;
        this.data = data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public JSONObject getData() {
        return data;
    }
}
