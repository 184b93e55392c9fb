/*
 * Links one user to one customer as a member row, with a display name alongside the ids.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;

/**
 * 客户的参与成员
 */
public class CCustomerShare implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String customerId;

	/**
	 * A user id paired with customerId; no rule here stops duplicates of the same pair.
	 */
	private String userId;

	/** 成员姓名（查询时取自 b_user） */
	private String userName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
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
}
