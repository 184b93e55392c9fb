/*
 * Admin login accounts in admin_user, built on the shared CRUD base keyed by user_id. Passwords
 * use the same MD5 hex encoding as team accounts, applied both on add and on the login lookup, so
 * login compares digests inside SQL.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.pojo.AdminUser;
import com.belvinex.biz.crm.service.IAdminUserService;

import java.util.Date;

import org.springframework.stereotype.Service;

@Service("adminUserService")
public class AdminUserServiceImpl extends BaseServiceImpl<AdminUser> implements IAdminUserService {

	public AdminUserServiceImpl() {
		super(AdminUser.class, "user_id");
	}

	@Override
	public AdminUser getByUserNameAndPassword(String userName, String password) {
		// Returns null early, since encodePassword would throw on a null password.
		if (userName == null || password == null) {
			return null;
		}
		return findOne("SELECT * FROM admin_user WHERE user_name = ? AND password = ?", userName, AccountServiceImpl.encodePassword(password));
	}

	@Override
	public AdminUser getByUserName(String userName) {
		return findOne("SELECT * FROM admin_user WHERE user_name = ?", userName);
	}

	@Override
	public Pagination findAdminUser(Pagination page) {
		// Selects only the id, name fields and create_time, oldest first, so password stays null
		// in each returned row.
		return findPage(page, "SELECT user_id, user_name, name, create_time FROM admin_user ORDER BY create_time");
	}

	/**
	 * 密码与团队用户的一样以MD5摘要存放
	 */
	@Override
	public void addEntity(AdminUser user) {
		// Replaces the plain password on the passed object with its digest; a null password
		// throws, and adding the same object twice would digest the digest.
		user.setPassword(AccountServiceImpl.encodePassword(user.getPassword()));
		// create_time is always set here, replacing any value the caller gave.
		user.setCreateTime(new Date());
		super.addEntity(user);
	}
}
