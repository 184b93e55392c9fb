/*
 * Holds one stored mail message from a user's mailbox: the owner and mailbox, folder, server-side
 * identifiers, addresses, subject, body, attachments as JSON text, send time, and read, star and
 * delete flags. It does no parsing, so addresses and attachments stay raw strings for callers to
 * split or decode.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 个人邮箱中的邮件：emailFolder 为 INBOX 收件箱、SENT 已发送、DRAFT 草稿箱、DELETED 已删除；attachment 为附件列表的JSON
 */
public class CEmailMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String emailId;

	private String userId;

	/** 所属的邮箱 */
	private String mailId;

	/**
	 * A plain String, so a value outside the four folder names is not rejected here.
	 */
	private String emailFolder;

	/** 收件服务器上的UID */
	private Long messageUid;

	/** 邮件头Message-ID */
	private String messageId;

	private String fromAddress;

	/** 收件人，多个以逗号分隔 */
	private String toAddress;

	/** 抄送人，多个以逗号分隔 */
	private String ccAddress;

	private String subject;

	/** 正文（HTML或纯文本） */
	private String content;

	/** 附件：[{fileName, fileUrl, fileSize}] */
	private String attachment;

	/**
	 * sendTime and createTime are separate values and need not match.
	 */
	private Date sendTime;

	/**
	 * isRead, isStar and isDelete are nullable Boolean wrappers; Boolean.TRUE.equals tests them
	 * without throwing NullPointerException on null.
	 */
	private Boolean isRead;

	/** 星标 */
	private Boolean isStar;

	private Boolean isDelete;

	private Date createTime;

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getMailId() {
		return mailId;
	}

	public void setMailId(String mailId) {
		this.mailId = mailId;
	}

	public String getEmailFolder() {
		return emailFolder;
	}

	public void setEmailFolder(String emailFolder) {
		this.emailFolder = emailFolder;
	}

	/**
	 * Returns a nullable Long; under IMAP a UID identifies a message only within its own mailbox
	 * and UIDVALIDITY, so UIDs from different mailboxes cannot be compared.
	 */
	public Long getMessageUid() {
		return messageUid;
	}

	public void setMessageUid(Long messageUid) {
		this.messageUid = messageUid;
	}

	/**
	 * The Message-ID header is kept as text, which stays the same for one message across folders
	 * even where the UIDs differ.
	 */
	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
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

	public String getCcAddress() {
		return ccAddress;
	}

	public void setCcAddress(String ccAddress) {
		this.ccAddress = ccAddress;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public Date getSendTime() {
		return sendTime;
	}

	public void setSendTime(Date sendTime) {
		this.sendTime = sendTime;
	}

	public Boolean getIsRead() {
		return isRead;
	}

	public void setIsRead(Boolean isRead) {
		this.isRead = isRead;
	}

	public Boolean getIsStar() {
		return isStar;
	}

	public void setIsStar(Boolean isStar) {
		this.isStar = isStar;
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
