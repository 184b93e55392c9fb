/*
 * Keeps one user's mailbox account settings: address, stored password, IMAP and SMTP hosts and
 * ports, and the UID state of the inbox. The password getter is hidden from fastjson output, while
 * the setter still accepts a value.
 */
package com.belvinex.biz.crm.pojo;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.Date;

/**
 * 用户绑定的个人邮箱：用IMAP收信、SMTP发信，登录名为邮箱地址；密码加密保存（不输出到JSON）
 */
public class CMailInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mailId;

	private String userId;

	/** 邮箱地址 */
	private String mailAddress;

	/** 邮箱密码（保存时为DES密文） */
	private String mailPassword;

	/** 收件服务器（IMAP） */
	private String imapHost;

	/** 收件端口：143，993 为SSL */
	private Integer imapPort;

	/** 发件服务器（SMTP） */
	private String smtpHost;

	/** 发件端口：25，465 为SSL，587 为STARTTLS */
	private Integer smtpPort;

	/** 收件箱的UIDVALIDITY */
	private Long uidValidity;

	/** 已收取的最大UID */
	private Long lastUid;

	private Date createTime;

	public String getMailId() {
		return mailId;
	}

	public void setMailId(String mailId) {
		this.mailId = mailId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getMailAddress() {
		return mailAddress;
	}

	public void setMailAddress(String mailAddress) {
		this.mailAddress = mailAddress;
	}

	/**
	 * serialize = false makes fastjson skip mailPassword when writing JSON; Java serialization and
	 * direct getter calls still return the value.
	 */
	@JSONField(serialize = false)
	public String getMailPassword() {
		return mailPassword;
	}

	/**
	 * The setter has no JSONField annotation, so fastjson can still fill the password when parsing
	 * JSON.
	 */
	public void setMailPassword(String mailPassword) {
		this.mailPassword = mailPassword;
	}

	public String getImapHost() {
		return imapHost;
	}

	public void setImapHost(String imapHost) {
		this.imapHost = imapHost;
	}

	public Integer getImapPort() {
		return imapPort;
	}

	public void setImapPort(Integer imapPort) {
		this.imapPort = imapPort;
	}

	public String getSmtpHost() {
		return smtpHost;
	}

	public void setSmtpHost(String smtpHost) {
		this.smtpHost = smtpHost;
	}

	public Integer getSmtpPort() {
		return smtpPort;
	}

	public void setSmtpPort(Integer smtpPort) {
		this.smtpPort = smtpPort;
	}

	public Long getUidValidity() {
		return uidValidity;
	}

	public void setUidValidity(Long uidValidity) {
		this.uidValidity = uidValidity;
	}

	/**
	 * Under IMAP a UID stays valid only while the mailbox's UIDVALIDITY is unchanged, so lastUid
	 * is meaningful only together with uidValidity; after a new UIDVALIDITY, old UIDs no longer
	 * name the same messages.
	 */
	public Long getLastUid() {
		return lastUid;
	}

	public void setLastUid(Long lastUid) {
		this.lastUid = lastUid;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
