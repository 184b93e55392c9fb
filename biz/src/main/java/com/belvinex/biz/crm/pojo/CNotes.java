/*
 * Carries one work log entry as a serializable bean: the owning user and company, a title, a time
 * span, a summary, and draft and deletion flags. Every field is private and is reached only
 * through its own getter and setter. The setters apply no checks or defaults, so any validation
 * happens in the calling code.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 工作日志；type 为 DAY 日报, WEEK 周报, MONTH 月报
 */
public class CNotes implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String companyId;

	private String userId;

	private String userName;

	private String title;

	private String type;

	private String summary;

	/**
	 * startTime and endTime are independent, and nothing here keeps startTime before endTime. Both
	 * getters return the stored Date object itself, not a copy.
	 */
	private Date startTime;

	private Date endTime;

	/**
	 * These are Boolean wrappers, so each flag can be null as well as true or false. Unboxing a
	 * null flag to boolean throws NullPointerException.
	 */
	private Boolean isDraft;

	private Boolean isDelete;

	private Date createTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Boolean getIsDraft() {
		return isDraft;
	}

	public void setIsDraft(Boolean isDraft) {
		this.isDraft = isDraft;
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
