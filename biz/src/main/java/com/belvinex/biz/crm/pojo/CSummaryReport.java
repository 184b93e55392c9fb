/*
 * Holds one summary report by a user in a company: title, cycle and covered period, the summary
 * text, next plan, other issues, addresses to notify, a soft-delete flag and a creation time. It
 * is a serializable bean with unchecked accessors. It also has one derived, read-only getter that
 * exposes the author name under a second property name.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 总结报告；copyemail 为知会人的邮箱
 */
public class CSummaryReport implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String companyId;

	private String userId;

	private String userName;

	private String title;

	/**
	 * A free-text String; nothing here ties it to the beginTime and endTime span.
	 */
	private String cycle;

	private Date beginTime;

	private Date endTime;

	private String summary;

	private String nextPlan;

	private String otherIssue;

	/**
	 * A single String, with no format check on the addresses it holds.
	 */
	private String copyemail;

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

	public String getCycle() {
		return cycle;
	}

	public void setCycle(String cycle) {
		this.cycle = cycle;
	}

	public Date getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(Date beginTime) {
		this.beginTime = beginTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getNextPlan() {
		return nextPlan;
	}

	public void setNextPlan(String nextPlan) {
		this.nextPlan = nextPlan;
	}

	public String getOtherIssue() {
		return otherIssue;
	}

	public void setOtherIssue(String otherIssue) {
		this.otherIssue = otherIssue;
	}

	public String getCopyemail() {
		return copyemail;
	}

	public void setCopyemail(String copyemail) {
		this.copyemail = copyemail;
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

	/**
	 * 报告人（导出报表的列）
	 */
	public String getCreateByName() {
		// No field backs this property. It returns userName, so setting userName changes it, and
		// it has no matching setter.
		return userName;
	}
}
