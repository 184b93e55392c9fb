/*
 * Holds one user activity as plain data: the user, the kind of activity, a message and when it
 * happened. Every field can be null until its setter is called.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 用户的一次活动（登录、新建客户、写拜访报告），从各应用保存的数据读出
 */
public class BgUserActiveRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userId;

	/** LOGIN, CUSTOMER, COMMUNICATION */
	private String activeType;

	private String activeMsg;

	/**
	 * The getter returns this same Date object rather than a copy, so changing the returned value
	 * afterwards changes the record too.
	 */
	private Date activeTime;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getActiveType() {
		return activeType;
	}

	public void setActiveType(String activeType) {
		this.activeType = activeType;
	}

	public String getActiveMsg() {
		return activeMsg;
	}

	public void setActiveMsg(String activeMsg) {
		this.activeMsg = activeMsg;
	}

	public Date getActiveTime() {
		return activeTime;
	}

	public void setActiveTime(Date activeTime) {
		this.activeTime = activeTime;
	}
}
