/*
 * Makes a save operation load the invoice cloud credential fields, then rejects each entity that
 * lacks client_id, clients or clientkey. The check is skipped when the er_stdconfig entry with key
 * invoicecloud.invoicecloudxh holds the value true. onPreparePropertys has to add the fields first
 * so the validator can read them from each entity.
 */
package kd.bd.assistant.plugin.er.invoice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class InvoiceCloudSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The validator reads client_id, clients and clientkey; client_secret and encrypt_key are
        // added to the same list of loaded fields.
        List<String> keyList = e.getFieldKeys();
        keyList.add("client_id");
        keyList.add("clients");
        keyList.add("clientkey");
        keyList.add("client_secret");
        keyList.add("encrypt_key");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            public void validate() {
                ExtendedDataEntity[] dds = getDataEntities();
                for (ExtendedDataEntity dd : dds) {
                    DynamicObject entity = dd.getDataEntity();

                    // The config row is queried inside the loop, once per entity, and a missing
                    // row leaves the value null.
                    DynamicObject configObject = QueryServiceHelper.queryOne("er_stdconfig", "value", new QFilter[]{
                            new QFilter("key", "=", "invoicecloud.invoicecloudxh")});
                    String value = configObject == null ? null : configObject.getString("value");
                    boolean isXHEnable = false;
                    // Only the exact string "true" turns the check off. When the config is
                    // anything else or has no row, all three fields are required.
                    if(StringUtils.equals(value,"true")){
                        isXHEnable = true;
                    }
                    if(!isXHEnable){
                        // A null, empty or whitespace-only value in any of the three fields fails
                        // the entity, and one message covers all three.
                        if(StringUtils.isBlank(entity.getString("client_id"))
                                ||StringUtils.isBlank(entity.getString("clients"))
                                ||StringUtils.isBlank(entity.getString("clientkey"))){
                            // The message, loaded under resource key InvoiceCloudSaveOp_0, asks
                            // for the invoice cloud organization, client and access identifiers.
                            this.addErrorMessage(dd, ResManager.loadKDString("请录入发票云组织标识、客户端标识、接入标识。","InvoiceCloudSaveOp_0","kd-bd-assistant"));
                        }
                    }
                }
            }
        });
    }
}
