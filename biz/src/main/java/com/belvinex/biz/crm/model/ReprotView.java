/*
 * Holds one report row for one member and one module, with four counts over different time
 * windows; every module uses the same row shape, told apart by dataType.
 */
package com.belvinex.biz.crm.model;

import java.io.Serializable;

/**
 * 报表的一行：模块（dataType: customer, contacts, communication, opportunity, service）中一个成员的记录数；num 为所查期间的数量，weekNum、monthNum、sumNum 为本周、本月和全部的数量
 */
public class ReprotView implements Serializable {

	private static final long serialVersionUID = 1L;

	private String dataType;

	/**
	 * Display label paired with the dataType key.
	 */
	private String dataTypeName;

	private String userId;

	private String userName;

	/**
	 * The counts are primitive long, so a row whose counts were never set reads 0 rather than
	 * null, and zero cannot be told apart from missing.
	 */
	private long num;

	private long weekNum;

	private long monthNum;

	private long sumNum;

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getDataTypeName() {
		return dataTypeName;
	}

	public void setDataTypeName(String dataTypeName) {
		this.dataTypeName = dataTypeName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getNum() {
		return num;
	}

	public void setNum(long num) {
		this.num = num;
	}

	public long getWeekNum() {
		return weekNum;
	}

	public void setWeekNum(long weekNum) {
		this.weekNum = weekNum;
	}

	public long getMonthNum() {
		return monthNum;
	}

	public void setMonthNum(long monthNum) {
		this.monthNum = monthNum;
	}

	public long getSumNum() {
		return sumNum;
	}

	public void setSumNum(long sumNum) {
		this.sumNum = sumNum;
	}
}
