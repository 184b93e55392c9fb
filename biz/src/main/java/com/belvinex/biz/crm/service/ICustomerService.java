package com.belvinex.biz.crm.service;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CCustomer;

/**
 * 客户
 */
public interface ICustomerService {

	/**
	 * 用户可见的客户，没有或无权查看时为null
	 */
	CCustomer getByUserAndId(BUser user, String customerId);

	/**
	 * 用户能否查看和修改该客户（管理员、部门主管、负责人或参与人）
	 */
	boolean haveRight(BUser user, String customerId);

	/**
	 * 公众号中按名称查找用户可见的客户，列表为 CustomerReport
	 */
	Pagination findCustomerForWechat(BUser user, Pagination page, String name);
}
