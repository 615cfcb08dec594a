// Stand-in of the platform (kd.bos): a plain in-memory replacement for running the plug-ins here.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;

public interface IBaseDataCtrlPlugin {
    /** Whether the modify goes on; by default it does. */
    default boolean handleModify(DynamicObject dataInfo) {
        return true;
    }
}
