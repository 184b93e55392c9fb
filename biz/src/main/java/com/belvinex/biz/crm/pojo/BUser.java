/*
 * Holds one membership of an account in a team, linked to the account, company, role and
 * department by id, with their names alongside. It also carries contact details, the admin and
 * status flags, a delete flag, the last login, the bound WeChat openid and the creation time.
 * Every field is an object type, so each starts as null rather than a default.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 团队中的用户（一个账号可属于多个团队）；状态 1 禁用，2 启用
 */
public class BUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userId;

	/**
	 * Points at the BAccount used to sign in, and several BUser rows can share one accountId, one
	 * for each team.
	 */
	private String accountId;

	private String companyId;

	private String companyName;

	private String name;

	/**
	 * The area code, paired with mobile the same way as in BAccount.
	 */
	private String code;

	private String mobile;

	private String email;

	/**
	 * This is a Boolean wrapper, so null, false and true are three separate states to check.
	 */
	private Boolean isAdmin;

	/**
	 * Compare status with equals rather than ==, because == on Integer compares references and
	 * only matches for small cached values.
	 */
	private Integer status;

	private String source;

	private String roleId;

	private String roleName;

	private String deptId;

	private String department;

	/**
	 * Kept apart from status, so a member's delete flag and enabled state can each change without
	 * the other.
	 */
	private Boolean isDelete;

	private Date loginTime;

	private String wechatOpenid;

	private Date createTime;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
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

	public Boolean getIsAdmin() {
		return isAdmin;
	}

	public void setIsAdmin(Boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public Boolean getIsDelete() {
		return isDelete;
	}

	public void setIsDelete(Boolean isDelete) {
		this.isDelete = isDelete;
	}

	public Date getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(Date loginTime) {
		this.loginTime = loginTime;
	}

	public String getWechatOpenid() {
		return wechatOpenid;
	}

	public void setWechatOpenid(String wechatOpenid) {
		this.wechatOpenid = wechatOpenid;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
