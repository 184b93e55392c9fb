package com.belvinex.biz.crm.service;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.pojo.BUser;

/**
 * 邮件地址
 */
public interface IEmailService {

	/**
	 * 按姓名或邮箱查找同事和可见联系人的邮件地址，列表的每行为 name, email
	 */
	Pagination findByEmail(String keyword, BUser user, Pagination page);
}
