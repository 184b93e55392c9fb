/*
 * Flattens one registered team member for back-office lists: identity and contact fields, company
 * and role names, registration and login times, a customer flag, the bound WeChat openid and the
 * admin remark. The class has no logic of its own. Each field is null until a caller fills it.
 */
package com.belvinex.biz.crm.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 注册的用户及后台备注
 */
public class TeamUserVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userId;

	private String companyId;

	private String companyName;

	private String name;

	private String mobile;

	private String email;

	/**
	 * The role is held by name rather than by id, so it can be shown without a lookup.
	 */
	private String roleName;

	/** 注册时间 */
	private Date createTime;

	/** 最后登录时间 */
	private Date loginTime;

	/** 有无客户 */
	private Boolean hasCustomer;

	/** 绑定的微信 */
	private String wopenid;

	/** 后台备注 */
	private String remark;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(Date loginTime) {
		this.loginTime = loginTime;
	}

	/**
	 * Returns the wrapper, which can be null as well as true or false.
	 */
	public Boolean getHasCustomer() {
		return hasCustomer;
	}

	public void setHasCustomer(Boolean hasCustomer) {
		this.hasCustomer = hasCustomer;
	}

	/**
	 * Returns null when no openid has been set, since nothing here assigns a default.
	 */
	public String getWopenid() {
		return wopenid;
	}

	public void setWopenid(String wopenid) {
		this.wopenid = wopenid;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
