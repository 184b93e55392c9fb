/*
 * Account lookups and password handling over b_account, built on the shared CRUD base with
 * account_id as key. Passwords are stored and compared as MD5 hex digests from encodePassword,
 * which the admin user service also calls. Both verify methods go through checkPassword and return
 * the account on a match, or null otherwise.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.pojo.BAccount;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IAccountService;

import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Service;
import org.springframework.util.DigestUtils;

@Service("accountService")
public class AccountServiceImpl extends BaseServiceImpl<BAccount> implements IAccountService {

	public AccountServiceImpl() {
		// The table name b_account is derived from the class name BAccount.
		super(BAccount.class, "account_id");
	}

	@Override
	public boolean verifyMobile(String code, String mobile) {
		// Counts accounts with this code and mobile that have at least one user with status 2; an
		// account without such a user gives 0.
		Integer count = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM b_account a JOIN b_user u ON u.account_id = a.account_id"
				+ " WHERE a.code = ? AND a.mobile = ? AND u.status = 2", Integer.class, code, mobile);
		// COUNT(*) always returns one row, so count is not null here.
		return count > 0;
	}

	@Override
	public BAccount getByMobile(String code, String mobile) {
		return findOne("SELECT * FROM b_account WHERE code = ? AND mobile = ?", code, mobile);
	}

	@Override
	public BAccount getById(String accountId) {
		return getEntityById(accountId);
	}

	@Override
	public BAccount verifyPasswordByMobile(String code, String mobile, String password) {
		return checkPassword(getByMobile(code, mobile), password);
	}

	@Override
	public BAccount verifyPasswordById(String accountId, String password) {
		return checkPassword(getEntityById(accountId), password);
	}

	private BAccount checkPassword(BAccount account, String password) {
		// A null account, null stored password or null input all give null, so callers cannot tell
		// a missing account from a wrong password.
		if (account == null || account.getPassword() == null || password == null || !account.getPassword().equals(encodePassword(password))) {
			return null;
		}
		return account;
	}

	@Override
	public boolean hasPass(BUser user) {
		BAccount account = getEntityById(user.getAccountId());
		// An empty stored password counts as having no password.
		return account != null && account.getPassword() != null && !account.getPassword().isEmpty();
	}

	@Override
	public void updatePswByMobile(String code, String mobile, String password) {
		// Updates every account row with this code and mobile; when no row matches, nothing is
		// reported.
		jdbcTemplate.update("UPDATE b_account SET password = ? WHERE code = ? AND mobile = ?", encodePassword(password), code, mobile);
	}

	@Override
	public void updatePswById(String accountId, String password) {
		jdbcTemplate.update("UPDATE b_account SET password = ? WHERE account_id = ?", encodePassword(password), accountId);
	}

	/**
	 * 密码以MD5摘要存放
	 */
	static String encodePassword(String password) {
		// Hashes the UTF-8 bytes, so the same text always gives the same 32 lowercase hex
		// characters; a null password throws.
		return DigestUtils.md5DigestAsHex(password.getBytes(StandardCharsets.UTF_8));
	}
}
