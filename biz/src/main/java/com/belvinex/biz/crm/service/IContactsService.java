package com.belvinex.biz.crm.service;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CContacts;

import java.util.List;

/**
 * 联系人
 */
public interface IContactsService {

	/**
	 * 客户的联系人（未删除的）
	 */
	List<CContacts> findByCustomer(String customerId);

	/**
	 * 拜访报告关联的联系人
	 */
	List<CContacts> findByComm(String commId);

	/**
	 * 客户的联系人，name不为空时按姓名查找
	 */
	Pagination findByCustomerAndName(BUser user, String customerId, String name, Pagination page);

	/**
	 * 公众号中按姓名查找用户可见的联系人，列表为 CustomerContacts
	 */
	Pagination findContactsForWechat(BUser user, Pagination page, String name);

	/**
	 * 按姓名查找用户可见的联系人
	 */
	Pagination findAllContactsByName(BUser user, Pagination page, String name);
}
