// Stand-in of the platform (kd.bos): a plain in-memory replacement for running the plug-ins here.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    IDataModel getModel();
}
