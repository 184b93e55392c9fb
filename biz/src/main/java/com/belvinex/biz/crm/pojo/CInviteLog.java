/*
 * Holds one invite entry as plain data: an id, a user, a team and when it was created.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 邀请链接
 */
public class CInviteLog implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String userId;

	private String companyId;

	/**
	 * No expiry field is stored, so any age limit must be worked out from createTime.
	 */
	private Date createTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
