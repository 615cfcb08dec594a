// Stand-in of the platform (kd.bos): a plain in-memory replacement for running the plug-ins here.
// The other applications are not here: the call is printed with its arguments.
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        System.out.println("invokeBizService " + cloudId + " " + appId + " " + serviceName + " " + methodName + " " + JSON.toJSONString(params));
        return null;
    }
}
