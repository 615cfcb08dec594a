// Stand-in of the platform (kd.bos): a plain in-memory replacement for running the plug-ins here.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;

public class BizCloudServiceHelp {
    public static DynamicObjectCollection getAllBizClouds() {
        DynamicObjectCollection clouds = new DynamicObjectCollection("bos_devportal_bizcloud");
        clouds.addAll(ORM.select("bos_devportal_bizcloud", null));
        return clouds;
    }
}
