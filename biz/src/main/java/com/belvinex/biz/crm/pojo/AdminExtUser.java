/*
 * Stores one back-office note about a registered user, linked by userId, with the time it was last
 * updated.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 后台为注册用户记的扩展信息（备注）
 */
public class AdminExtUser implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The note's own row id, separate from userId, which points at the user the note is about.
	 */
	private String id;

	/** 注册用户（b_user） */
	private String userId;

	/** 备注 */
	private String remark;

	private Date updateTime;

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

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
}
