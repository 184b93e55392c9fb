package com.belvinex.biz.crm.service.impl;

import com.appleframework.exception.AppleException;
import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.pojo.BAccount;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IAccountService;
import com.belvinex.biz.crm.service.IUserService;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("userService")
public class UserServiceImpl extends BaseServiceImpl<BUser> implements IUserService {

	@Resource
	private IAccountService accountService;

	public UserServiceImpl() {
		super(BUser.class, "user_id");
	}

	@Override
	public BUser getById(String userId) {
		return getEntityById(userId);
	}

	@Override
	public List<BUser> findVaildUser(String accountId) {
		return query("SELECT * FROM b_user WHERE account_id = ? AND status = 2 ORDER BY create_time", accountId);
	}

	@Override
	public BUser getLastLoginUser(String accountId) {
		List<BUser> list = query("SELECT u.* FROM b_user u JOIN b_user_login_log l ON l.user_id = u.user_id"
				+ " WHERE u.account_id = ? AND u.status = 2 ORDER BY l.login_time DESC LIMIT 1", accountId);
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public List<BUser> findCompanyAdminByName(String companyName) {
		return query("SELECT * FROM b_user WHERE company_name = ? AND is_admin = TRUE", companyName);
	}

	@Override
	@Transactional(rollbackFor = AppleException.class)
	public BUser registerByPC(Map<String, Object> paraMap) throws AppleException {
		return register(paraMap, "PC_REG");
	}

	@Override
	@Transactional(rollbackFor = AppleException.class)
	public BUser registerByH5(Map<String, Object> paraMap) throws AppleException {
		return register(paraMap, "H5_REG");
	}

	/**
	 * 注册团队：手机号没有账号时新建账号，再建团队及其管理员
	 */
	private BUser register(Map<String, Object> paraMap, String source) throws AppleException {
		String code = (String) paraMap.get("CODE");
		String mobile = (String) paraMap.get("MOBILE");
		String companyName = (String) paraMap.get("COMPANYNAME");
		if (!findCompanyAdminByName(companyName).isEmpty()) {
			throw new ServiceException("COMPANY_EXISTS", "团队名称【" + companyName + "】已被注册");
		}
		BAccount account = accountService.getByMobile(code, mobile);
		if (account == null) {
			account = new BAccount();
			account.setAccountId(newId());
			jdbcTemplate.update("INSERT INTO b_account (account_id, code, mobile) VALUES (?, ?, ?)", account.getAccountId(), code, mobile);
		}
		BUser user = new BUser();
		user.setAccountId(account.getAccountId());
		user.setCompanyId(newId());
		user.setCompanyName(companyName);
		user.setName((String) paraMap.get("USERNAME"));
		user.setCode(code);
		user.setMobile(mobile);
		user.setEmail((String) paraMap.get("EMAIL"));
		user.setIsAdmin(true);
		user.setStatus(2);
		user.setSource(source);
		user.setCreateTime(new Date());
		addEntity(user);
		return user;
	}
}
