package com.belvinex.biz.crm.service;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CCommunication;

import java.util.List;

/**
 * 拜访报告
 */
public interface ICommunicationService {

	/**
	 * 客户的拜访报告（用户可见的）
	 */
	List<CCommunication> findByCustomer(BUser user, String customerId);

	/**
	 * 关联了该联系人的拜访报告（用户可见的）
	 */
	List<CCommunication> findByContacts(BUser user, String contactsId);

	/**
	 * 按主题查找用户可见的拜访报告
	 */
	Pagination findAllCommunicationByName(BUser user, Pagination page, String name);

	/**
	 * 下一步行动时间已到、还没有提醒的拜访报告
	 */
	Pagination findRemaidComm(Pagination page);

	void updateEntity(CCommunication communication);
}
