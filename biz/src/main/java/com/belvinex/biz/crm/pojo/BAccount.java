package com.belvinex.biz.crm.pojo;

import java.io.Serializable;

/**
 * 登录账号（手机号），密码存放在账号上
 */
public class BAccount implements Serializable {

	private static final long serialVersionUID = 1L;

	private String accountId;

	private String password;

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
