/*
 * On confirm, copies each bank's cloud-supplied province and city into the editable province and
 * city text fields and marks the record as coming from the cloud. onPreparePropertys registers the
 * five fields first, so that beginOperationTransaction can read and write them inside the
 * operation's transaction.
 */
package kd.bd.assistant.plugin.basedata.bebank;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 确认 操作
 */
public class BebankConfirmOp extends AbstractOperationServicePlugIn {
    /**
     * 已修改的所在省份
     */
    private static final String PROVINCETXT = "provincetxt";
    /**
     * 已修改的所在城市
     */
    private static final String CITYTXT = "citytxt";
    /**
     * 单据中的所在省份
     */
    private static final String PROVINCECLOUD = "provincecloud";
    /**
     * 单据中的所在城市
     */
    private static final String CITYCLOUD = "citycloud";
    /**
     * 是否来源于云端
     */
    private static final String ISFROMCLOUD = "isfromcloud";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Registers every field that beginOperationTransaction reads or writes, so each one is
        // loaded for the operation.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(PROVINCETXT);
        fieldKeys.add(CITYTXT);
        fieldKeys.add(PROVINCECLOUD);
        fieldKeys.add(CITYCLOUD);
        fieldKeys.add(ISFROMCLOUD);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] bebanks = e.getDataEntities();
        for (DynamicObject bebank : bebanks) {
            bebank.set(PROVINCETXT, bebank.getString(PROVINCECLOUD));
            bebank.set(CITYTXT, bebank.getString(CITYCLOUD));
            // The flag is set to "1" whatever its earlier value, so every confirmed record ends up
            // marked as from the cloud.
            bebank.set(ISFROMCLOUD, "1");
        }
    }
}
