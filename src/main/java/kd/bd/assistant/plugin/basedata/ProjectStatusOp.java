/*
 * Subclass of BdUpdateStatusOp for projects. It adds status to the loaded fields and, on the save
 * operation, sets each entity's status to "C" and writes it with SaveServiceHelper.update.
 * beginOperationTransaction does not call the superclass method, so any other operation key does
 * nothing here.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 项目更新禁用 启用操作插件
 */
public class ProjectStatusOp extends BdUpdateStatusOp {

	/**
	 * 在服务器端操作准备属性事件，用来为服务器端返回数据准备属性，属性和界面接口IFormView中的同名，用法相同。
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The superclass fields are kept, and status is added so it can be set on save.
		super.onPreparePropertys(e);
		// 设置属性状态
		e.getFieldKeys().add("status");
	}

	/**
	 * 保存时将状态置为已审核并更新
	 * 
	 * @param e
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		String operationKey = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();
		switch (operationKey) {
		case "save":
			for (DynamicObject dataEntity : dataEntities) {
				dataEntity.set( "status", "C" );
			}
			// Updates the whole batch in one call after every status has been set.
			SaveServiceHelper.update( dataEntities );
			break;
		default:
			break;
		}
	}
}
