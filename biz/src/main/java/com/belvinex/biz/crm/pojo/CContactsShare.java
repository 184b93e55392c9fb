/*
 * Links one user to one contact as a member row, keyed by its own id.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;

/**
 * 联系人的参与成员
 */
public class CContactsShare implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String contactsId;

	/**
	 * Nothing here stops the same userId and contactsId pair from appearing in two rows, so
	 * uniqueness has to come from whoever stores them.
	 */
	private String userId;

	/** 成员姓名（查询时取自成员表） */
	private String userName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContactsId() {
		return contactsId;
	}

	public void setContactsId(String contactsId) {
		this.contactsId = contactsId;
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
