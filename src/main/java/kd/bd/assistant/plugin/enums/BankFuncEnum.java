/*
 * Lists the bank interface functions, each with a lowercase code read through getValue.
 */
package kd.bd.assistant.plugin.enums;

/**
 * 银行接口功能；BankAccountSaveOp 按子串匹配 bebankfunc，故各值互不包含
 */
public enum BankFuncEnum {
	QUERY("query"), PAY("pay"), RECEIPT("receipt"), ECD("ecd"), PROXYINQUIRY("proxyinquiry");

	private final String value;

	BankFuncEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
