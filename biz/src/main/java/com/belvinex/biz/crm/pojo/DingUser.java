/*
 * Maps one DingTalk user within an organisation, identified by corpId and dingUserId, to a CRM
 * userId, as a plain serializable bean.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 钉钉企业的用户与CRM用户的对应
 */
public class DingUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String corpId;

	/**
	 * Paired with corpId to name the DingTalk user. The userId below is the CRM side of the
	 * mapping, and nothing here checks either value.
	 */
	private String dingUserId;

	private String userId;

	private Date createTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCorpId() {
		return corpId;
	}

	public void setCorpId(String corpId) {
		this.corpId = corpId;
	}

	public String getDingUserId() {
		return dingUserId;
	}

	public void setDingUserId(String dingUserId) {
		this.dingUserId = dingUserId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
