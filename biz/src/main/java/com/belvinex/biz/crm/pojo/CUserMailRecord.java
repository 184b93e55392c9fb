/*
 * Logs one message a user sent from a personal mailbox, linked to the sent mail by emailId, and
 * keeps its sender, recipients, subject and send time. It is a plain serializable bean with a
 * soft-delete flag. sendTime and createTime are separate fields and are set independently.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 用户的邮件记录：通过个人邮箱发出（发送、回复、转发）的每封邮件一条
 */
public class CUserMailRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String userId;

	/** 发出的邮件 */
	private String emailId;

	private String fromAddress;

	/**
	 * One String, with no check on the address format.
	 */
	private String toAddress;

	private String subject;

	private Date sendTime;

	/**
	 * Nullable Boolean; unboxing null throws NullPointerException.
	 */
	private Boolean isDelete;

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

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public String getToAddress() {
		return toAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Date getSendTime() {
		// Returns the stored Date, not a copy. It is held apart from createTime and may differ
		// from it.
		return sendTime;
	}

	public void setSendTime(Date sendTime) {
		this.sendTime = sendTime;
	}

	public Boolean getIsDelete() {
		return isDelete;
	}

	public void setIsDelete(Boolean isDelete) {
		this.isDelete = isDelete;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
