/*
 * Flat, mutable row of member fields for an Excel export. Seven columns are Strings and only
 * loginTime is a Date, so formatting it is left to the code that writes the sheet.
 */
package com.belvinex.saas.crm.vo;

import java.util.Date;

/**
 * 导出Excel的成员
 */
public class UserExportVO {

	private String name;

	private String code;

	private String mobile;

	private String email;

	private String department;

	private String roleName;

	/**
	 * Status travels as free text rather than a numeric code, so the export shows whatever string
	 * the caller put here.
	 */
	private String statusValue;

	private Date loginTime;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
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

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getStatusValue() {
		return statusValue;
	}

	public void setStatusValue(String statusValue) {
		this.statusValue = statusValue;
	}

	/**
	 * May be null until set, and the getter hands out the stored Date instance itself.
	 */
	public Date getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(Date loginTime) {
		this.loginTime = loginTime;
	}
}
