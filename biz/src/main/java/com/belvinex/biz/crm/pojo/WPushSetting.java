/*
 * Stores one pair of user and push type with an isPush switch, as a serializable bean. typeName is
 * kept beside pushTypeId as its own string, and nothing here keeps the two in step.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 用户的推送设置：一种推送是否推送给该用户
 */
public class WPushSetting implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String userId;

	private String pushTypeId;

	private String typeName;

	/**
	 * Boxed Boolean with null, true and false as distinct states, so a reader must choose a
	 * default when the setting is null.
	 */
	private Boolean isPush;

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

	public String getPushTypeId() {
		return pushTypeId;
	}

	public void setPushTypeId(String pushTypeId) {
		this.pushTypeId = pushTypeId;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public Boolean getIsPush() {
		return isPush;
	}

	public void setIsPush(Boolean isPush) {
		this.isPush = isPush;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
