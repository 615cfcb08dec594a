/*
 * Refuses to delete a financial org when any record of the same entity names it as parent, and the
 * message shows the org's number.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 树形金融组织删除校验：存在下级的金融组织不允许删除
 */
public class FinTreeDeleteValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : getDataEntities()) {
			DynamicObject finOrg = dataEntity.getDataEntity();
			// Children still in the store count even when they are in the same batch: deleting ids
			// 1 and 2, where 2's parent is 1, refuses 1.
			QFilter childFilter = new QFilter(FinTreeDeleteOp.PARENT, "=", finOrg.getPkValue());
			if (QueryServiceHelper.exists(finOrg.getDataEntityType().getName(), new QFilter[] { childFilter })) {
				addErrorMessage(dataEntity, String.format(ResManager.loadKDString("金融组织[%s]存在下级金融组织，不允许删除。",
						"FinTreeDeleteValidator_0", "bd-assistant-opplugin"), finOrg.getString("number")));
			}
		}
	}
}
