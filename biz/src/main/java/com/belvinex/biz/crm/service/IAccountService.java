package com.belvinex.biz.crm.service;

public interface IAccountService {

	/**
	 * 修改账号密码
	 * @param accountId 账号id
	 * @param password 新密码
	 */
	void updatePswById(String accountId, String password);
}
