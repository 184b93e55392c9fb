/*
 * Logs one bulk text-message send for a user, recording how many messages went out successfully
 * and when, as a plain serializable bean.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 群发短信的使用记录：一次发送成功的条数
 */
public class CSmsUseLog implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String userId;

	private String userName;

	/**
	 * An Integer count for that one send, so it may be null and must be checked before unboxing.
	 */
	private Integer smsNum;

	/**
	 * Time of the send record; the getter returns the stored Date, not a copy.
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

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Integer getSmsNum() {
		return smsNum;
	}

	public void setSmsNum(Integer smsNum) {
		this.smsNum = smsNum;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
