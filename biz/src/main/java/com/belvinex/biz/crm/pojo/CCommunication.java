/*
 * Carries one visit report as a mutable bean: who wrote it, for which customer and contact, what
 * was discussed, when it happened, the next planned step, and flags for reminder, draft and
 * deletion. It holds no logic, and every value goes in and out through a matching getter and
 * setter pair.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 拜访报告；下一步行动时间到了推送提醒，planRemaid 为已提醒
 */
public class CCommunication implements Serializable {

	/**
	 * Stays at 1 when fields change, so Java serialization does not reject older serialized copies
	 * for a version mismatch; added or removed fields then follow the default serialization rules.
	 */
	private static final long serialVersionUID = 1L;

	private String id;

	private String companyId;

	private String userId;

	/**
	 * The name is kept beside userId, and nothing here ties the two together, so whoever sets one
	 * must keep the other consistent; customerName and contactsName pair with their ids the same
	 * way.
	 */
	private String userName;

	private String customerId;

	private String customerName;

	private String contactsId;

	private String contactsName;

	private String theme;

	private String content;

	private String commType;

	private Date commTime;

	/**
	 * The start and end times are independent fields, and no check here makes the end come after
	 * the start.
	 */
	private Date commStartTime;

	private Date commEndTime;

	private String nextPlan;

	private Date nextPlanTime;

	/**
	 * A Boolean wrapper, so it can be null as well as true or false; unboxing it in a plain if
	 * throws NullPointerException when unset, while Boolean.TRUE.equals returns false for null.
	 */
	private Boolean planRemaid;

	/**
	 * isDraft and isDelete are nullable Boolean wrappers in the same way as planRemaid.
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

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getContactsId() {
		return contactsId;
	}

	public void setContactsId(String contactsId) {
		this.contactsId = contactsId;
	}

	public String getContactsName() {
		return contactsName;
	}

	public void setContactsName(String contactsName) {
		this.contactsName = contactsName;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCommType() {
		return commType;
	}

	public void setCommType(String commType) {
		this.commType = commType;
	}

	public Date getCommTime() {
		return commTime;
	}

	public void setCommTime(Date commTime) {
		this.commTime = commTime;
	}

	public Date getCommStartTime() {
		return commStartTime;
	}

	public void setCommStartTime(Date commStartTime) {
		this.commStartTime = commStartTime;
	}

	public Date getCommEndTime() {
		return commEndTime;
	}

	public void setCommEndTime(Date commEndTime) {
		this.commEndTime = commEndTime;
	}

	public String getNextPlan() {
		return nextPlan;
	}

	public void setNextPlan(String nextPlan) {
		this.nextPlan = nextPlan;
	}

	public Date getNextPlanTime() {
		return nextPlanTime;
	}

	public void setNextPlanTime(Date nextPlanTime) {
		this.nextPlanTime = nextPlanTime;
	}

	public Boolean getPlanRemaid() {
		return planRemaid;
	}

	public void setPlanRemaid(Boolean planRemaid) {
		this.planRemaid = planRemaid;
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
