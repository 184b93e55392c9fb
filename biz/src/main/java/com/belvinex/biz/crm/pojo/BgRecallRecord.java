/*
 * Records one attempt to bring a user back: the user targeted, whether a person or the system made
 * it, the channel, the message content, the creator and the time.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 召回用户的运营记录：createType 为 person（人工）或 system（系统）
 */
public class BgRecallRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	/** 被召回的用户 */
	private String userId;

	/**
	 * A plain string, so a misspelled value is not caught here.
	 */
	private String createType;

	/** 方式：电话、短信、邮件等 */
	private String recallType;

	/** 内容 */
	private String content;

	/**
	 * The creator is kept as both id and display name, so a record can be listed without looking
	 * up the user.
	 */
	private String createById;

	private String createByName;

	/**
	 * Sorting a user's records by this time gives the order in which the recall attempts were
	 * made.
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

	public String getCreateType() {
		return createType;
	}

	public void setCreateType(String createType) {
		this.createType = createType;
	}

	public String getRecallType() {
		return recallType;
	}

	public void setRecallType(String recallType) {
		this.recallType = recallType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreateById() {
		return createById;
	}

	public void setCreateById(String createById) {
		this.createById = createById;
	}

	public String getCreateByName() {
		return createByName;
	}

	public void setCreateByName(String createByName) {
		this.createByName = createByName;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
