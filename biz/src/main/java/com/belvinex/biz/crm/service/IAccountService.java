package com.belvinex.biz.crm.service;

import com.belvinex.biz.crm.pojo.BAccount;
import com.belvinex.biz.crm.pojo.BUser;

public interface IAccountService {

	/**
	 * 手机号是否已注册（账号下有启用的用户）
	 * @param code 区号
	 * @param mobile 手机号
	 */
	boolean verifyMobile(String code, String mobile);

	/**
	 * 根据区号和手机号取账号，没有时返回null
	 */
	BAccount getByMobile(String code, String mobile);

	/**
	 * 校验密码，正确时返回账号，否则返回null
	 */
	BAccount verifyPasswordByMobile(String code, String mobile, String password);

	/**
	 * 根据区号和手机号修改密码
	 */
	void updatePswByMobile(String code, String mobile, String password);

	BAccount getById(String accountId);

	/**
	 * 校验账号密码，正确时返回账号，否则返回null
	 */
	BAccount verifyPasswordById(String accountId, String password);

	/**
	 * 用户的账号是否已设置密码
	 */
	boolean hasPass(BUser user);

	/**
	 * 修改账号密码
	 * @param accountId 账号id
	 * @param password 新密码
	 */
	void updatePswById(String accountId, String password);
}
