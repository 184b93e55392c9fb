package com.belvinex.biz.crm.service;

import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.model.CardMessage;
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

	/**
	 * 联系人和客户转为名片（手机、电话以逗号分隔存放）
	 */
	CardMessage transferToCard(CCustomer customer, CContacts contacts);

	/**
	 * 修改名片的姓名、公司、手机和电话；没有该客户或联系人的权限时错误码 NO_RIGHT
	 */
	void updateCard(CardMessage card, BUser user) throws ServiceException;

	/**
	 * 删除名片（联系人）；没有该客户或联系人的权限时错误码 NO_RIGHT
	 */
	void delCard(String customerId, String contactsId, BUser user) throws ServiceException;
}
