/*
 * Before the transaction, writes the enable flag on each entity for the enable and disable
 * operations, and leaves the entities of every other operation untouched.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 基础资料启用、禁用操作插件：启用置 enable 为 "1"，禁用置为 "0"
 */
public class BdUpdateStatusOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Requesting enable puts it among the fields loaded for the operation.
		e.getFieldKeys().add("enable");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		String operationKey = e.getOperationKey();
		if (!"enable".equals(operationKey) && !"disable".equals(operationKey)) {
			return;
		}
		for (DynamicObject dataEntity : e.getDataEntities()) {
			dataEntity.set("enable", "enable".equals(operationKey) ? "1" : "0");
		}
	}
}
