package org.telsanor.dataplatform.bi.common;

/**
 * Date formats used by the jobs. YYYY_MM_DD_EN gives the three path segments yyyy/MM/dd.
 */
public enum DateStyle {
	YYYY_MM_DD("yyyy-MM-dd"),
	YYYYMMDD("yyyyMMdd"),
	YYYY_MM_DD_HH_MM_SS("yyyy-MM-dd HH:mm:ss"),
	YYYY_MM_DD_EN("yyyy/MM/dd");

	private final String value;

	DateStyle(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
