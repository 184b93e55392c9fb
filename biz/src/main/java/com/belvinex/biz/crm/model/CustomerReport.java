package com.belvinex.biz.crm.model;

import java.io.Serializable;

/**
 * 客户列表和导出的一行，标签以逗号分隔
 */
public class CustomerReport implements Serializable {

	private static final long serialVersionUID = 1L;

	private String customerId;

	private String customerName;

	private String phone;

	private String address;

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

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}
}
