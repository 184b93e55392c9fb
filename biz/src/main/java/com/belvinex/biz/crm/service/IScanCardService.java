package com.belvinex.biz.crm.service;

import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CContacts;
import com.belvinex.biz.crm.pojo.CCustomer;

/**
 * 名片
 */
public interface IScanCardService {

	/**
	 * 名片保存为联系人，有公司名称时关联（没有则新建）客户；联系人没有姓名时错误码 NO_NAME
	 */
	void addCard(CCustomer customer, CContacts contacts, BUser user) throws ServiceException;
}
