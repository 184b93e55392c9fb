/*
 * Holds one remembered mail recipient for a user, grouped by module in type. It is a plain
 * serializable bean, and its fields are read and written only through getter and setter pairs.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 用户最近发送过的邮件收件人；type 为模块（COMMUNICATION 拜访报告, NOTES 工作日志）
 */
public class CMailLog implements Serializable {

	/**
	 * Fixed at 1, so adding or removing fields does not by itself stop older serialized copies
	 * from loading.
	 */
	private static final long serialVersionUID = 1L;

	private String id;

	private String userId;

	private String type;

	private String mail;

	private String mailName;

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getMailName() {
		return mailName;
	}

	public void setMailName(String mailName) {
		this.mailName = mailName;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
