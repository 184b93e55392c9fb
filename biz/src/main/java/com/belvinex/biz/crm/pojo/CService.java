/*
 * Represents one after-sales service record for a customer in a company: title, status, service
 * period, importance, content, owner, a soft-delete flag and timestamps. It is a serializable bean
 * whose setters store values unchecked. Participant and task records point to it through their
 * serviceId fields. The names are kept beside customerId and chargeUserId and must be updated
 * together with them.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 售后服务记录
 */
public class CService implements Serializable {

	private static final long serialVersionUID = 1L;

	private String serviceId;

	private String companyId;

	private String customerId;

	/**
	 * A copy of the customer name set beside customerId; nothing here keeps the two in step.
	 */
	private String customerName;

	/** 主题 */
	private String title;

	/** 状态 */
	private String status;

	/** 服务开始时间 */
	private Date postDate;

	/** 服务结束时间 */
	private Date finishDate;

	/** 重要性 */
	private Integer important;

	/** 服务内容 */
	private String content;

	/** 负责人 */
	private String chargeUserId;

	/**
	 * Owner name, held alongside chargeUserId and set on its own.
	 */
	private String chargeUserName;

	private Boolean isDelete;

	private Date createTime;

	private Date updateTime;

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Date getPostDate() {
		// postDate and finishDate are not checked against each other, so a finish date before the
		// start date is accepted. Both getters return the stored Date, not a copy.
		return postDate;
	}

	public void setPostDate(Date postDate) {
		this.postDate = postDate;
	}

	public Date getFinishDate() {
		return finishDate;
	}

	public void setFinishDate(Date finishDate) {
		this.finishDate = finishDate;
	}

	public Integer getImportant() {
		// This is an Integer, so it can be null, and the allowed range is not enforced here.
		return important;
	}

	public void setImportant(Integer important) {
		this.important = important;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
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
