/*
 * Adds a validator that acts only on the "save" operation and only on tax rates whose type number
 * is "SLLX-04". For these it checks the entryentity rate table. An empty table gives one error.
 * Otherwise the rows are scanned in order, and the first row with an empty extent or a zero
 * minimumtax gets an error naming its 1-based row number. The scan of that record then stops.
 */
package kd.bd.assistant.plugin.taxc;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;

public class TaxRateOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Errors are attached to the individual record through addErrorMessage, so one record's
        // problems do not add messages to the other records in the batch.
        e.getValidators().add(new AbstractValidator() {
            public void validate() {
                String operate = this.getOperateKey();
                if ("save".equals(operate)) {
                    ExtendedDataEntity[] objs = this.getDataEntities();

                    for(int i = 0; i < objs.length; ++i) {
                        ExtendedDataEntity exobj = objs[i];
                        DynamicObject obj = exobj.getDataEntity();
                        // Tax rates of any other type skip the table check entirely.
                        if ("SLLX-04".equals(obj.getString("taxratetype.number"))) {
                            DynamicObjectCollection entry = obj.getDynamicObjectCollection("entryentity");
                            if (CollectionUtils.isEmpty(entry)) {
                                this.addErrorMessage(exobj, ResManager.loadKDString("\u8bf7\u586b\u5199\u201c\u7a0e\u7387\u8868\u201d\u3002", "TaxRateOp_0", "bd-assistant-opplugin", new Object[0]));
                            } else {
                                // Because of the breaks below, a record reports at most one row
                                // error, the first row found; later faulty rows show up only after
                                // that one is fixed.
                                for(int rowIndex = 0; rowIndex < entry.size(); ++rowIndex) {
                                    DynamicObject dynamicObject = entry.get(rowIndex);
                                    String extent = dynamicObject.getString("extent");
                                    BigDecimal minimumtax = dynamicObject.getBigDecimal("minimumtax");
                                    if (StringUtils.isEmpty(extent)) {
                                        // The message shows rowIndex + 1, so the third row (index
                                        // 2) is reported as row 3.
                                        this.addErrorMessage(exobj, String.format(ResManager.loadKDString("\u8bf7\u586b\u5199\u201c\u7a0e\u7387\u8868\u201d\u7b2c%s\u884c\uff1a\u201c\u533a\u95f4\u201d\u3002", "TaxRateOp_1", "bd-assistant-opplugin", new Object[0]), rowIndex + 1));
                                        break;
                                    }

                                    // compareTo ignores scale, so both 0 and 0.00 count as a
                                    // missing value, which equals() would not treat alike.
                                    if (minimumtax.compareTo(BigDecimal.ZERO) == 0) {
                                        this.addErrorMessage(exobj, String.format(ResManager.loadKDString("\u8bf7\u586b\u5199\u201c\u7a0e\u7387\u8868\u201d\u7b2c%s\u884c\uff1a\u201c\u503c\u201d\u3002", "TaxRateOp_2", "bd-assistant-opplugin", new Object[0]), rowIndex + 1));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

            }
        });
    }
}
