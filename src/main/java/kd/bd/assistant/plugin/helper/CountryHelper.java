/*
 * Holds one static check on a country record's number.
 */
package kd.bd.assistant.plugin.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 国家/地区帮助类
 */
public class CountryHelper {

	/**
	 * 是否中国大陆（编码 CN）；未填国家不算
	 */
	public static boolean isChina(DynamicObject country) {
		// equals is case-sensitive, so a number of 'cn' does not count.
		return country != null && "CN".equals(country.getString("number"));
	}
}
