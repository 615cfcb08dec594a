/*
 * Operation plugin for saving and submitting version rules. It loads the fields the check reads
 * and registers BOMVersionRuleSaveAndSubmitValidator.
 */
package kd.bd.assistant.plugin.bom;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class BOMVersionRuleSaveAndSubmitOp extends AbstractOperationServicePlugIn {

  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {

    // These keys decide which fields the operation loads for the validator to read.
    e.getFieldKeys().add("id");
    e.getFieldKeys().add("version");
    e.getFieldKeys().add("number");
    e.getFieldKeys().add("seq");
  }

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {

    e.addValidator(new BOMVersionRuleSaveAndSubmitValidator());
  }

}
