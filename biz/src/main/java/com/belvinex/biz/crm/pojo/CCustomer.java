/*
 * Carries one customer company as a mutable bean: its team, name and contact details, location
 * split into province, city and area, website and description, creator and person in charge, type,
 * source, staff size, remarks, creation and update times, and a delete flag. No validation or
 * derived value lives here, so callers set each field themselves.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 客户
 */
public class CCustomer implements Serializable {

	private static final long serialVersionUID = 1L;

	private String customerId;

	private String companyId;

	private String customerName;

	private String phone;

	private String address;

	/**
	 * Province, city and area are separate strings next to the free-form address, and nothing here
	 * checks that they agree.
	 */
	private String province;

	private String city;

	private String area;

	private String website;

	private String description;

	private String createType;

	/**
	 * chargeUserName is a copy beside chargeUserId, and this class does not keep the two in step.
	 */
	private String chargeUserId;

	private String chargeUserName;

	private Boolean isDelete;

	private String createUserId;

	private Date createTime;

	/**
	 * customerType and source are free-text values, and no allowed set is enforced in this class.
	 */
	private String customerType;

	private String source;

	/**
	 * Held as a String, not a number, so sorting or comparing staff sizes needs parsing first; as
	 * text, "100" sorts before "20".
	 */
	private String employeeNumber;

	private String remark;

	/**
	 * No setter here sets updateTime automatically, so the caller has to refresh it on each
	 * change.
	 */
	private Date updateTime;

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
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

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCreateType() {
		return createType;
	}

	public void setCreateType(String createType) {
		this.createType = createType;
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

	/**
	 * Returns the nullable flag as is; unboxing a null in a plain condition throws
	 * NullPointerException.
	 */
	public Boolean getIsDelete() {
		return isDelete;
	}

	public void setIsDelete(Boolean isDelete) {
		this.isDelete = isDelete;
	}

	public String getCreateUserId() {
		return createUserId;
	}

	public void setCreateUserId(String createUserId) {
		this.createUserId = createUserId;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getCustomerType() {
		return customerType;
	}

	public void setCustomerType(String customerType) {
		this.customerType = customerType;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getEmployeeNumber() {
		return employeeNumber;
	}

	public void setEmployeeNumber(String employeeNumber) {
		this.employeeNumber = employeeNumber;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
}
