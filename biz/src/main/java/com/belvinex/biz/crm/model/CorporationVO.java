/*
 * Holds one registered team as a flat row: its id and name, when and from where it registered, its
 * member count, the creator's name, role, mobile and email, and the latest login among its
 * members. The dates are java.util.Date and the count is an Integer, and no field has a default,
 * so any of them reads as null until set.
 */
package com.belvinex.biz.crm.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 注册的团队：创建人为注册团队的成员
 */
public class CorporationVO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Team id and name, filled in along with the other columns; nothing here checks them.
	 */
	private String companyId;

	private String companyName;

	/** 注册时间 */
	private Date createTime;

	/** 注册来源 */
	private String source;

	/** 团队人数 */
	private Integer totalUser;

	/** 创建人 */
	private String createByName;

	/** 创建人身份 */
	private String roleName;

	/** 创建人手机 */
	private String mobile;

	/** 创建人邮箱 */
	private String email;

	/** 团队成员最后一次登录时间 */
	private Date loginTime;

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

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	/**
	 * The member count is an Integer, so an unset count reads as null rather than 0.
	 */
	public Integer getTotalUser() {
		return totalUser;
	}

	public void setTotalUser(Integer totalUser) {
		this.totalUser = totalUser;
	}

	public String getCreateByName() {
		return createByName;
	}

	public void setCreateByName(String createByName) {
		this.createByName = createByName;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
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

	public Date getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(Date loginTime) {
		this.loginTime = loginTime;
	}
}
