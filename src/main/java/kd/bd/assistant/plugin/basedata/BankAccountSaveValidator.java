/*
 * Checks each bank account for an opening company, an account number and a default currency,
 * adding one message per missing field, so an account missing all three gets three messages.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 银行账号保存校验：开户公司、银行账号、默认币别必录
 */
public class BankAccountSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : getDataEntities()) {
			DynamicObject bankAcct = dataEntity.getDataEntity();
			if (bankAcct.getDynamicObject("company") == null) {
				addErrorMessage(dataEntity, ResManager.loadKDString("请填写开户公司。", "BankAccountSaveValidator_0", "bd-assistant-opplugin"));
			}
			// isBlank treats an all-whitespace number such as ' ' as missing.
			if (StringUtils.isBlank(bankAcct.getString("bankaccountnumber"))) {
				addErrorMessage(dataEntity, ResManager.loadKDString("请填写银行账号。", "BankAccountSaveValidator_1", "bd-assistant-opplugin"));
			}
			if (bankAcct.getDynamicObject("defaultcurrency") == null) {
				addErrorMessage(dataEntity, ResManager.loadKDString("请填写默认币别。", "BankAccountSaveValidator_2", "bd-assistant-opplugin"));
			}
		}
	}
}
