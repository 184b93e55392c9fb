/*
 * Describes one sales opportunity for a customer within a company: linked contacts, project name,
 * progress, expected deal amount and date, importance, owner, a soft-delete flag and timestamps.
 * It is a serializable bean whose getters and setters pass values through unchanged. Ranges,
 * formats and consistency between paired fields are therefore the caller's concern. The customer
 * and owner names sit beside their ids, so an update to one needs a matching update to the other.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 商机（客户的销售机会）
 */
public class COpportunity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Identifier of the opportunity; the share and task records refer back to it through their own
	 * opportunityId fields.
	 */
	private String opportunityId;

	private String companyId;

	private String customerId;

	/**
	 * A copy of the name held beside customerId; nothing here keeps the two in step.
	 */
	private String customerName;

	/** 联系人编号，以逗号分隔 */
	private String contactsId;

	/** 联系人姓名，以逗号分隔 */
	private String contactsName;

	/** 商机名称 */
	private String project;

	/** 进度 */
	private String progress;

	/** 预计成交金额的币种 */
	private String amtType;

	/** 预计成交的起始金额 */
	private String amtRangeBegin;

	/** 预计成交的终止金额 */
	private String amtRangeEnd;

	/** 预计成交日期 */
	private Date expectedClosingDate;

	/** 重要性 */
	private Integer important;

	/** 负责人 */
	private String chargeUserId;

	/**
	 * Name of the owner, held beside chargeUserId and set separately from it.
	 */
	private String chargeUserName;

	private Boolean isDelete;

	private Date createTime;

	private Date updateTime;

	public String getOpportunityId() {
		return opportunityId;
	}

	public void setOpportunityId(String opportunityId) {
		this.opportunityId = opportunityId;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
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

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getProgress() {
		return progress;
	}

	public void setProgress(String progress) {
		this.progress = progress;
	}

	public String getAmtType() {
		return amtType;
	}

	public void setAmtType(String amtType) {
		this.amtType = amtType;
	}

	/**
	 * The amount range bounds are Strings, so comparing them needs parsing first; compared as
	 * text, "900" sorts after "1000".
	 */
	public String getAmtRangeBegin() {
		return amtRangeBegin;
	}

	public void setAmtRangeBegin(String amtRangeBegin) {
		this.amtRangeBegin = amtRangeBegin;
	}

	public String getAmtRangeEnd() {
		return amtRangeEnd;
	}

	public void setAmtRangeEnd(String amtRangeEnd) {
		this.amtRangeEnd = amtRangeEnd;
	}

	public Date getExpectedClosingDate() {
		// Returns the stored Date itself, so changing the returned object changes this
		// opportunity.
		return expectedClosingDate;
	}

	public void setExpectedClosingDate(Date expectedClosingDate) {
		this.expectedClosingDate = expectedClosingDate;
	}

	public Integer getImportant() {
		return important;
	}

	public void setImportant(Integer important) {
		this.important = important;
	}

	public String getChargeUserId() {
		return chargeUserId;
	}

	public void setChargeUserId(String chargeUserId) {
		this.chargeUserId = chargeUserId;
	}

	public String getChargeUserName() {
		return chargeUserName;
	}

	public void setChargeUserName(String chargeUserName) {
		this.chargeUserName = chargeUserName;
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

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
}
