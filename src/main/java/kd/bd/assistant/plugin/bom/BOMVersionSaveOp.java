/*
 * Operation plugin for saving BOM versions. It loads the fields that BOMVersionSaveValidator reads
 * and registers that validator.
 */
package kd.bd.assistant.plugin.bom;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class BOMVersionSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

      // This list decides which fields the operation loads for the validator to read.
      e.getFieldKeys().add("id");
      e.getFieldKeys().add("material");
      e.getFieldKeys().add("number");
      e.getFieldKeys().add("name");
      e.getFieldKeys().add("effectdate");
      e.getFieldKeys().add("invaliddate");
      e.getFieldKeys().add("createorg");
      e.getFieldKeys().add("ecnbillno");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

      e.addValidator(new BOMVersionSaveValidator());
    }

}
