/*
 * Holds one login account: its id, the area code and mobile it signs in with, and the password.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;

/**
 * 登录账号（区号加手机号），密码存放在账号上
 */
public class BAccount implements Serializable {

	private static final long serialVersionUID = 1L;

	private String accountId;

	/**
	 * The area code; with mobile it forms the login, so the same mobile under two codes makes two
	 * different logins.
	 */
	private String code;

	private String mobile;

	private String password;

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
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

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
