/*
 * Extends the contact record with four text fields for the owning customer's location and one tags
 * string. All five are stored exactly as given, and none is derived from the parent's values.
 */
package com.belvinex.biz.crm.model;

import com.belvinex.biz.crm.pojo.CContacts;

/**
 * 联系人及其客户的一行（客户的国家、省份、城市、地址），标签以逗号分隔；用于详情、导入和导出
 */
public class CustomerContacts extends CContacts {

	private static final long serialVersionUID = 1L;

	/**
	 * A single comma-separated string, for example two tags as a,b. This class neither splits nor
	 * trims it.
	 */
	private String tags;

	private String customerArea;

	private String customerProvince;

	private String customerCity;

	private String customerAddress;

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getCustomerArea() {
		return customerArea;
	}

	public void setCustomerArea(String customerArea) {
		this.customerArea = customerArea;
	}

	public String getCustomerProvince() {
		return customerProvince;
	}

	public void setCustomerProvince(String customerProvince) {
		this.customerProvince = customerProvince;
	}

	public String getCustomerCity() {
		return customerCity;
	}

	public void setCustomerCity(String customerCity) {
		this.customerCity = customerCity;
	}

	public String getCustomerAddress() {
		return customerAddress;
	}

	public void setCustomerAddress(String customerAddress) {
		this.customerAddress = customerAddress;
	}
}
