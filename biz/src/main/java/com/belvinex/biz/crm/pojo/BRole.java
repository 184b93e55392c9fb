/*
 * Holds one role of a team: its id, the owning company and the name.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;

/**
 * 团队的角色
 */
public class BRole implements Serializable {

	private static final long serialVersionUID = 1L;

	private String roleId;

	private String companyId;

	/**
	 * BUser and TeamUserVO carry this name as text, next to the id or in place of it.
	 */
	private String roleName;

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
}
