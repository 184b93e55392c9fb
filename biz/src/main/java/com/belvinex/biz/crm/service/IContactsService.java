/*
 * Declares the contacts service. Most methods take the acting BUser and limit results to contacts
 * that user may see. The list lookups by customer, report, opportunity or id array take no user.
 * Failures surface in three ways: ServiceException with codes such as CUSTOMER_NULL or NoRight,
 * IllegalStateException from update and task calls, or an empty list when viewing is not allowed.
 * Contacts carry task records (CContactsTask) and participant records (CContactsShare). Batch
 * calls take String arrays of ids, and the share calls take a second array of user ids.
 */
package com.belvinex.biz.crm.service;

import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.CustomerContacts;
import com.belvinex.biz.crm.model.QueryFilters;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CContacts;
import com.belvinex.biz.crm.pojo.CContactsShare;
import com.belvinex.biz.crm.pojo.CContactsTask;

import java.util.List;
import java.util.Map;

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
	 * 这些编号的联系人（未删除的）
	 */
	List<CContacts> findByContactsIds(String[] contactsIds);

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

	/**
	 * Unlike find, this takes only the id and no user, so a visibility check is not part of the
	 * call. getCusContacts, also without a user, returns the fuller CustomerContacts view, with
	 * the customer's location and tags alongside the contact.
	 */
	CContacts getEntityById(String contactsId);

	/**
	 * 列表页的筛选项：tabs 页签（编号 → 名称），tags 可选的标签
	 */
	Map<String, Object> getReportFilter(BUser user);

	/**
	 * 用户可见的联系人，新建的在前；filters 可为null（页签 all/mine/share、关键字、标签）
	 */
	Pagination find(Pagination page, BUser user, QueryFilters filters);

	/**
	 * 联系人及其客户的国家、省份、城市、地址和标签，没有时为null
	 */
	CustomerContacts getCusContacts(String contactsId);

	/**
	 * 用户可见的全部联系人（导出）
	 */
	List<CustomerContacts> findAllContacts(BUser user);

	/**
	 * 商机关联的联系人
	 */
	List<CContacts> findByChance(String opportunityId);

	/**
	 * 新建联系人，当前用户为负责人；客户按 customerId 或 customerName 指定，名称没有对应的客户时新建客户。
	 * 错误码：CUSTOMER_NULL 没有客户，CUSTOMER_EXIST 客户已存在但用户没有权限
	 */
	CContacts createContacts(BUser user, CContacts contacts) throws ServiceException;

	/**
	 * 修改联系人的资料（不为null的），没有权限时抛出 IllegalStateException
	 */
	CContacts updateContacts(BUser user, CContacts contacts);

	/**
	 * 删除联系人，没有权限时错误码 NoRight
	 */
	void deleteContacts(BUser user, String[] ids) throws ServiceException;

	/**
	 * 转移负责人，没有权限或成员不在本团队时错误码 NoRight
	 */
	void changeCharge(BUser user, String toUserId, String[] ids) throws ServiceException;

	/**
	 * 联系人页签的数量：拜访报告、客户、商机、任务日程、参与成员
	 */
	List<Integer> findTabNum(BUser user, String contactsId);

	/**
	 * 联系人的全部任务日程，用户无权查看时为空
	 */
	List<CContactsTask> findTask(BUser user, String contactsId);

	/**
	 * 最早到期的total个未完成任务
	 */
	List<CContactsTask> findTopUnfinishTask(BUser user, String contactsId, Integer total);

	/**
	 * 未完成、截至时间未过的任务
	 */
	List<CContactsTask> findRecentTask(BUser user, String contactsId);

	/**
	 * 未完成、已逾期的任务
	 */
	List<CContactsTask> findOverdueTask(BUser user, String contactsId);

	/**
	 * 已完成的任务
	 */
	List<CContactsTask> findFinishedTask(BUser user, String contactsId);

	/**
	 * 新建任务日程，没有权限时抛出 IllegalStateException
	 */
	CContactsTask createTask(BUser user, CContactsTask task);

	/**
	 * 标记任务已完成，没有权限时抛出 IllegalStateException
	 */
	void finishTask(BUser user, String taskId);

	/**
	 * 标记任务未完成，没有权限时抛出 IllegalStateException
	 */
	void unfinishTask(BUser user, String taskId);

	/**
	 * 删除用户自己的任务
	 */
	void deleteTask(BUser user, String taskId);

	/**
	 * 联系人的参与成员，用户无权查看时为空
	 */
	List<CContactsShare> findContactsShareEmployee(BUser user, String contactsId);

	/**
	 * 添加参与成员，没有权限或成员不在本团队时错误码 NoRight
	 */
	void addShareEmployee(BUser user, String[] ids, String[] userIds) throws ServiceException;

	/**
	 * 删除参与成员，没有权限时错误码 NoRight
	 */
	void deleteShareEmployee(BUser user, String[] ids, String[] userIds) throws ServiceException;

	/**
	 * 导入联系人，进度记在模块 CONTACTS 下（total、current、success、errors、finished）
	 * @param beginRowNum 数据的起始行（从0计），用于错误提示的行号
	 */
	void importContacts(List<CustomerContacts> contactsList, BUser user, int beginRowNum);
}
