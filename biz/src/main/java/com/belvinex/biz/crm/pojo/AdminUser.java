/*
 * Holds a back-office administrator's id, login name, password field, display name and creation
 * time as a plain serializable bean.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 后台管理员（密码以MD5摘要存放）
 */
public class AdminUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userId;

	/** 登录账号 */
	private String userName;

	/**
	 * Holds the digest, not the plain password, so code that sets it must hash first and code that
	 * checks it must compare digests.
	 */
	private String password;

	/** 姓名 */
	private String name;

	private Date createTime;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
