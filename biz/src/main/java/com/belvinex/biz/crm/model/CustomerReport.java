/*
 * Holds one customer as a flat row, with every column text except the creation time. All members
 * are plain fields with getters and setters, so each column is exactly what the query or caller
 * put in; nothing is computed or checked. The fixed serialVersionUID lets serialized rows still be
 * read after compatible field changes, with any added fields left null.
 */
package com.belvinex.biz.crm.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 客户列表和导出的一行，标签以逗号分隔
 */
public class CustomerReport implements Serializable {

	private static final long serialVersionUID = 1L;

	private String customerId;

	private String customerName;

	/**
	 * Customer type as free text; no set of allowed values is enforced here.
	 */
	private String customerType;

	private String phone;

	private String area;

	private String province;

	private String city;

	private String address;

	private String description;

	private String website;

	private String source;

	/**
	 * Employee count is held as a String, so a range or a free-text value can be stored as well as
	 * a number.
	 */
	private String employeeNumber;

	private String remark;

	/**
	 * Holds the responsible user's name rather than an id, so it cannot be used to look that user
	 * up.
	 */
	private String chargeUserName;

	private Date createTime;

	/**
	 * All of the customer's tags in one comma-separated string, kept as given.
	 */
	private String tags;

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

	public String getCustomerType() {
		return customerType;
	}

	public void setCustomerType(String customerType) {
		this.customerType = customerType;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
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

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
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

	public String getChargeUserName() {
		return chargeUserName;
	}

	public void setChargeUserName(String chargeUserName) {
		this.chargeUserName = chargeUserName;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}
}
