/*
 * Carries one contact person as a mutable bean: the owning team and customer, name and job,
 * several ways to reach them, a picture reference, an importance level, the person in charge,
 * creation details and a delete flag. The class does no validation, so any field, including the
 * ids, can be null or empty.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 联系人
 */
public class CContacts implements Serializable {

	private static final long serialVersionUID = 1L;

	private String contactsId;

	private String companyId;

	/**
	 * customerId and customerName are stored separately, so a changed customer name shows up here
	 * only if the caller sets it again.
	 */
	private String customerId;

	private String customerName;

	private String name;

	private String department;

	private String position;

	private String mobile;

	private String phone;

	private String email;

	private String qq;

	private String wechat;

	private String remark;

	private String image;

	/** 关键度 */
	private Integer important;

	/**
	 * Free text; no set of allowed values is enforced here.
	 */
	private String createType;

	/**
	 * The person in charge and the creator are kept apart in chargeUserId and createUserId, and
	 * they need not be the same user.
	 */
	private String chargeUserId;

	private String chargeUserName;

	/**
	 * Nullable Boolean flag; Boolean.TRUE.equals(getIsDelete()) returns false for null instead of
	 * throwing.
	 */
	private Boolean isDelete;

	private String createUserId;

	/**
	 * The getter hands out this same mutable Date, so callers should copy it before changing it.
	 */
	private Date createTime;

	public String getContactsId() {
		return contactsId;
	}

	public void setContactsId(String contactsId) {
		this.contactsId = contactsId;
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getWechat() {
		return wechat;
	}

	public void setWechat(String wechat) {
		this.wechat = wechat;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	/**
	 * Returns an Integer that may be null, and no range is checked; assigning it to an int without
	 * a null test throws NullPointerException.
	 */
	public Integer getImportant() {
		return important;
	}

	public void setImportant(Integer important) {
		this.important = important;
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
}
