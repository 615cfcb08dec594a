// Stand-in of the platform (kd.bos): a plain in-memory replacement for running the plug-ins here.
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public interface IDataModel {
    MainEntityType getDataEntityType();
}
