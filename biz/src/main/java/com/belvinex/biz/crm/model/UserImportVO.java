/*
 * Holds one member row read from an import spreadsheet, all as strings: name, area code and
 * mobile, department and role by name, and email.
 */
package com.belvinex.biz.crm.model;

import java.io.Serializable;

/**
 * Excel导入的成员
 */
public class UserImportVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	/**
	 * The area code is kept apart from the mobile number, the same split that BAccount makes with
	 * code and mobile.
	 */
	private String areaCode;

	private String mobile;

	/**
	 * The department is given by name, whereas BUser also holds a deptId.
	 */
	private String department;

	private String roleName;

	private String email;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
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

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
