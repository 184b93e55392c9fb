/*
 * Holds one department of a team, linked to its parent by parentDeptId; its id, name, parent id
 * and parent name match the fields of TreeNode.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 团队的部门；上级部门名称查询时带出
 */
public class BDepartment implements Serializable {

	private static final long serialVersionUID = 1L;

	private String deptId;

	/**
	 * Scopes the department to one team.
	 */
	private String companyId;

	private String deptName;

	/**
	 * Points at another BDepartment, and following these ids upward gives the department's place
	 * in the tree.
	 */
	private String parentDeptId;

	private String parentDeptName;

	private Date createTime;

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public String getParentDeptId() {
		return parentDeptId;
	}

	public void setParentDeptId(String parentDeptId) {
		this.parentDeptId = parentDeptId;
	}

	public String getParentDeptName() {
		return parentDeptName;
	}

	public void setParentDeptName(String parentDeptName) {
		this.parentDeptName = parentDeptName;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
