/*
 * Links one user to one opportunity as a participant and carries the member's display name for
 * reading. It is a plain serializable bean with getters and setters.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;

/**
 * 商机的参与成员
 */
public class COpportunityShare implements Serializable {

	/**
	 * Fixed at 1, so serialized copies stay loadable across field changes.
	 */
	private static final long serialVersionUID = 1L;

	private String id;

	private String opportunityId;

	private String userId;

	/** 成员姓名（查询时取自 b_user） */
	private String userName;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOpportunityId() {
		return opportunityId;
	}

	public void setOpportunityId(String opportunityId) {
		this.opportunityId = opportunityId;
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
