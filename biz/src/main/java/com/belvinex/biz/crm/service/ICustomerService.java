package com.belvinex.biz.crm.service;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.pojo.BUser;

/**
 * 客户
 */
public interface ICustomerService {

	/**
	 * 公众号中按名称查找用户可见的客户，列表为 CustomerReport
	 */
	Pagination findCustomerForWechat(BUser user, Pagination page, String name);
}
