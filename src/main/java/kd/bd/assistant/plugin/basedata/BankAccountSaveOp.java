/*
 * Fills in derived fields on bank accounts being saved, adds a save validator and clears cached
 * account data per company. onPreparePropertys loads the fields that the later hooks read. For
 * each account, beginOperationTransaction builds a comma-joined currency name list, sets the
 * multi-currency flag, and copies the company into org and createorg. It also copies the account
 * number into the number field and syncs the bank-interface function entries with the selected
 * functions. beforeExecuteOperationTransaction clears the filter and use-range caches keyed by
 * each account's company.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bd.assistant.plugin.enums.BankFuncEnum;
import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

import org.apache.commons.collections.CollectionUtils;

/**
 * 银行账号保存操作事件
 */
public class BankAccountSaveOp extends AbstractOperationServicePlugIn {
	// 银行接口功能分录的默认功能
	private static final String[] bankFunc = { BankFuncEnum.QUERY.getValue(), BankFuncEnum.PAY.getValue(), BankFuncEnum.RECEIPT.getValue()
			, BankFuncEnum.ECD.getValue(), BankFuncEnum.PROXYINQUIRY.getValue() };

	/**
	 * 添加操作校验器
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new BankAccountSaveValidator());
	}

	/**
	 * 准备操作属性
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		// These keys are needed because beginOperationTransaction and
		// beforeExecuteOperationTransaction read them; without them the values would not be loaded
		// on the entity.
		fieldKeys.add("company");
		fieldKeys.add("opendate");
		fieldKeys.add("finorgtype");
		fieldKeys.add("bank");
		fieldKeys.add("currency");
		fieldKeys.add("defaultcurrency");
		fieldKeys.add("org");
		fieldKeys.add("bankaccountnumber");
		fieldKeys.add("ismulcurrency");
		fieldKeys.add("createorg");
	}

	/**
	 * 事务开始时补全币别名称、多币种、组织、编码及银行接口功能分录
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		// Reassigned per account, so names never leak from one account to the next.
		List<String> currencyNames = null;
		for (DynamicObject bankAcct : args.getDataEntities()) {
			DynamicObjectCollection currencys = bankAcct.getDynamicObjectCollection("currency");
			DynamicObject defCurrency = bankAcct.getDynamicObject("defaultcurrency");

			currencyNames = new ArrayList<String>(currencys.size());
			// The default currency always comes first and is then skipped in the loop. For
			// example, with currencies {CNY, USD, HKD} and default USD, the list becomes
			// "USD,CNY,HKD".
			currencyNames.add(defCurrency.getString("name"));
			for (DynamicObject currency : currencys) {
				// Compares primary keys of the referenced currency, not the entry row, so the
				// default is not listed twice.
				if (!((DynamicObject) currency.get("fbasedataid")).getPkValue().equals(defCurrency.getPkValue())) {
					currencyNames.add(((DynamicObject) currency.get("fbasedataid")).getString("name"));
				}
			}

			// 多币种只有当币别多与1个时 为true
			if (CollectionUtils.isEmpty(currencys) || currencys.size() == 1) {
				bankAcct.set("ismulcurrency", Boolean.FALSE);
			} else {
				bankAcct.set("ismulcurrency", Boolean.TRUE);
			}

			// 币别名称
			String currencyName = StringUtils.join(currencyNames.toArray(new String[0]), ",");
			bankAcct.set("currencyname", currencyName);

			// 默认组织 取自 金融组织
			bankAcct.set("org", bankAcct.get("company"));
			bankAcct.set("createorg", bankAcct.get("company"));
			// 编码 取自 银行账号
			bankAcct.set("number", bankAcct.get("bankaccountnumber"));

			// Holds the selected functions as one string. Each function is matched with contains,
			// a substring test.
			String bebankfunc = bankAcct.getString("bebankfunc");

			// 启用银行接口时 按已选功能生成或更新功能分录，否则清空分录
			DynamicObjectCollection entries = bankAcct.getDynamicObjectCollection("entry");
			boolean isSetBankInterface =bankAcct.getBoolean("issetbankinterface");
			Date openDate = bankAcct.getDate("opendate");
			if (isSetBankInterface) {
				// New entries are generated only when none exist. Otherwise existing rows keep
				// their predicted open dates and only have e_enable recalculated.
				if (entries.isEmpty()) {
					// Builds one entry per bankFunc value in array order, with seq 1 to 5.
					for (int i = 0; i < bankFunc.length; i++) {
						DynamicObject entry = entries.addNew();
						entry.set("e_bankfunction", bankFunc[i]);
						entry.set("seq", (i + 1));
						
						// A blank selection disables every entry. An entry is also disabled when
						// its value does not occur in bebankfunc.
						entry.set("e_enable", !StringUtils.isBlank(bebankfunc) && bebankfunc.contains(bankFunc[i]));
						//如果可用 则预计开户日期 赋值为开户日期
						if(!StringUtils.isBlank(bebankfunc) && bebankfunc.contains(bankFunc[i])) {
							entry.set("e_predictopendate", openDate);
						}
						
					}
				} else {
					for (DynamicObject entry : entries) {
						entry.set("e_enable", !StringUtils.isBlank(bebankfunc) && bebankfunc.contains(entry.getString("e_bankfunction")));
					}
				}
			} else {
				entries.clear();
			}
		}
	}
	
	
	/**
	 * 清除公司对应的银行账户基础数据缓存及使用范围缓存
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] bankAccts = e.getDataEntities();
		for (DynamicObject bankAcct : bankAccts) {
			long companyId = bankAcct.getDynamicObject("company").getLong("id");
			// The key joins the entity name and the company id, for example company 1001 gives
			// "am_accountbank1001". It must match the key the cache was filled under.
			String key = "am_accountbank" + companyId;
			String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
			BaseDataCtrlCacheMrg.clearCache(type, key);
			BaseDataCtrlCache.clearBaseDataUseRange("am_accountbank", companyId);
		}
	}

}
