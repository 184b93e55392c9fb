/*
 * Declares admin-account access: a credential lookup, a lookup by name only, a paged listing and
 * creation. The two lookups return an AdminUser directly rather than a Pagination.
 */
package com.belvinex.biz.crm.service;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.pojo.AdminUser;

/**
 * 后台管理员
 */
public interface IAdminUserService {

	/**
	 * 账号和密码相符的管理员，不相符时为null
	 */
	AdminUser getByUserNameAndPassword(String userName, String password);

	AdminUser getByUserName(String userName);

	/**
	 * 管理员列表（不含密码）
	 */
	Pagination findAdminUser(Pagination page);

	/**
	 * 新增管理员，密码以MD5摘要保存
	 */
	void addEntity(AdminUser user);
}
