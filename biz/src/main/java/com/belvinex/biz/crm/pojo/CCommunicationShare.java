/*
 * Links one user to one visit report as a participant row, with a display name alongside the ids.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;

/**
 * 拜访报告的参与人；userName 为查询时带出的姓名
 */
public class CCommunicationShare implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String communicationId;

	private String userId;

	/**
	 * No code here ties this to userId; it is filled separately and may stay null even when userId
	 * is set.
	 */
	private String userName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCommunicationId() {
		return communicationId;
	}

	public void setCommunicationId(String communicationId) {
		this.communicationId = communicationId;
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
