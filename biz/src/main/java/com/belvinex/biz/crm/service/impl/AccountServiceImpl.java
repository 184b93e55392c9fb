package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.pojo.BAccount;
import com.belvinex.biz.crm.service.IAccountService;

import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Service;
import org.springframework.util.DigestUtils;

@Service("accountService")
public class AccountServiceImpl extends BaseServiceImpl<BAccount> implements IAccountService {

	public AccountServiceImpl() {
		super(BAccount.class, "account_id");
	}

	@Override
	public void updatePswById(String accountId, String password) {
		jdbcTemplate.update("UPDATE b_account SET password = ? WHERE account_id = ?", encodePassword(password), accountId);
	}

	/**
	 * 密码以MD5摘要存放
	 */
	static String encodePassword(String password) {
		return DigestUtils.md5DigestAsHex(password.getBytes(StandardCharsets.UTF_8));
	}
}
