/*
 * Enumerates date patterns, each holding its SimpleDateFormat pattern text.
 */
package com.belvinex.biz.crm.util.date;

/**
 * 日期格式
 */
public enum DateStyle {

	HH_MM("HH:mm");

	private final String value;

	DateStyle(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
