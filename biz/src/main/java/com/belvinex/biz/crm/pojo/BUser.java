package com.belvinex.biz.crm.pojo;

import java.io.Serializable;

/**
 * 团队中的用户（一个账号可属于多个团队）
 */
public class BUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String accountId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
}
