/*
 * Holds one company found by a crawl for a given customer, with its contact details, the page it
 * came from, its position in the crawl order and a delete flag. Results belong to a team through
 * companyId and to the source customer through forCustomerId.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 按客户抓取到的同类公司
 */
public class CCrawleResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private String resultId;

	/** 客户所属团队 */
	private String companyId;

	/** 按此客户抓取 */
	private String forCustomerId;

	/** 公司名称 */
	private String customerName;

	/**
	 * contactsName, phone, address and industry are free text with no format check, and any of
	 * them may be null.
	 */
	private String contactsName;

	private String phone;

	private String address;

	private String industry;

	/** 抓取的页面 */
	private String sourceUrl;

	/** 抓取的顺序，从1起 */
	private Integer sortNo;

	private Date createTime;

	/**
	 * Nullable Boolean delete flag; compare it with Boolean.TRUE.equals rather than unboxing it.
	 */
	private Boolean isDelete;

	public String getResultId() {
		return resultId;
	}

	public void setResultId(String resultId) {
		this.resultId = resultId;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getForCustomerId() {
		return forCustomerId;
	}

	public void setForCustomerId(String forCustomerId) {
		this.forCustomerId = forCustomerId;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getContactsName() {
		return contactsName;
	}

	public void setContactsName(String contactsName) {
		this.contactsName = contactsName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getIndustry() {
		return industry;
	}

	public void setIndustry(String industry) {
		this.industry = industry;
	}

	public String getSourceUrl() {
		return sourceUrl;
	}

	public void setSourceUrl(String sourceUrl) {
		this.sourceUrl = sourceUrl;
	}

	/**
	 * Nullable Integer; because counting starts at 1, the third result found has sortNo 3, and
	 * sorting ascending gives crawl order.
	 */
	public Integer getSortNo() {
		return sortNo;
	}

	public void setSortNo(Integer sortNo) {
		this.sortNo = sortNo;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Boolean getIsDelete() {
		return isDelete;
	}

	public void setIsDelete(Boolean isDelete) {
		this.isDelete = isDelete;
	}
}
