// Stand-in of the platform (kd.bos): a plain in-memory replacement for running the plug-ins here.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
