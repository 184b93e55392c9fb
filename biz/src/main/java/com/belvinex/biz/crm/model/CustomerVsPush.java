/*
 * Pairs a customer in the system with the latest push sent about it, as one row for the admin push
 * list and its export. The push fields stay empty for a customer that has never been pushed. The
 * responsible user's open id is empty when that user has no binding. Every member is a plain field
 * with a getter and setter, so a row holds only what its producer filled in.
 */
package com.belvinex.biz.crm.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 后台推送列表和导出的一行：系统中的客户及其最近一次推送
 */
public class CustomerVsPush implements Serializable {

	private static final long serialVersionUID = 1L;

	private String customerId;

	private String customerName;

	private String address;

	private String phone;

	/** 负责人（接收推送的用户） */
	private String chargeUserName;

	/** 负责人的团队 */
	private String companyName;

	/** 客户的创建时间 */
	private Date createTime;

	/** 最近一次推送，未推送时为空 */
	private String pushId;

	/**
	 * Time of the push identified by pushId.
	 */
	private Date pushTime;

	/**
	 * A Boolean, so besides true and false it can be null, for example on a row with no push.
	 */
	private Boolean isGet;

	/** 负责人绑定的微信，未绑定时为空 */
	private String userOpenId;

	/** 客户的输入来源 */
	private String createType;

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

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getChargeUserName() {
		return chargeUserName;
	}

	public void setChargeUserName(String chargeUserName) {
		this.chargeUserName = chargeUserName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getPushId() {
		return pushId;
	}

	public void setPushId(String pushId) {
		this.pushId = pushId;
	}

	public Date getPushTime() {
		return pushTime;
	}

	public void setPushTime(Date pushTime) {
		this.pushTime = pushTime;
	}

	public Boolean getIsGet() {
		return isGet;
	}

	public void setIsGet(Boolean isGet) {
		this.isGet = isGet;
	}

	public String getUserOpenId() {
		return userOpenId;
	}

	public void setUserOpenId(String userOpenId) {
		this.userOpenId = userOpenId;
	}

	public String getCreateType() {
		return createType;
	}

	public void setCreateType(String createType) {
		this.createType = createType;
	}
}
