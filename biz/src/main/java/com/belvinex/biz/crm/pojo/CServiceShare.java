/*
 * Links one user to one after-sales service record as a participant and carries the member's
 * display name for reading. It is a plain serializable bean.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;

/**
 * 售后服务记录的参与成员
 */
public class CServiceShare implements Serializable {

	/**
	 * Kept at 1, so serialized copies still load after the fields change.
	 */
	private static final long serialVersionUID = 1L;

	private String id;

	private String serviceId;

	private String userId;

	/** 成员姓名（查询时取自 b_user） */
	private String userName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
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
