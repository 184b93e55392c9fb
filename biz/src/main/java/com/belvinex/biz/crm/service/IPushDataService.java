/*
 * Serves records opened from WeChat push messages. The getters take only an id and return deleted
 * records too, so a caller checks haveRight with the matching type string and reads isDelete
 * before showing one. Comments on visit reports go through the user-aware methods.
 */
package com.belvinex.biz.crm.service;

import com.belvinex.biz.crm.model.CommunicationComment;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CCommunication;
import com.belvinex.biz.crm.pojo.CCommunicationComment;
import com.belvinex.biz.crm.pojo.CContacts;
import com.belvinex.biz.crm.pojo.CCustomer;
import com.belvinex.biz.crm.pojo.COpportunity;
import com.belvinex.biz.crm.pojo.CService;

import java.util.List;

/**
 * 微信推送消息打开的记录（按编号读取，含已删除的，isDelete 标明）
 */
public interface IPushDataService {

	/**
	 * Takes no user; pair it with haveRight using type contacts.
	 */
	CContacts getContactsById(String contactsId);

	CCustomer getCustomerDetailById(String customerId);

	CCommunication getCommunicationById(String communicationId);

	COpportunity getOpportunityById(String opportunityId);

	CService getServiceById(String serviceId);

	/**
	 * 用户能否查看该记录
	 * @param type contacts、customer、communication、opportunity、service
	 */
	boolean haveRight(String type, String id, BUser user);

	/**
	 * 拜访报告的评论（用户看不到该报告时为空）
	 */
	List<CommunicationComment> findComment(BUser user, String communicationId);

	/**
	 * 评论拜访报告（用户看不到该报告或内容为空时不保存）
	 */
	void addComment(BUser user, CCommunicationComment comment);
}
