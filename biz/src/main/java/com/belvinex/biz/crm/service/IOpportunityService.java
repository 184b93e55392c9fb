/*
 * Manages opportunities. Every method that takes a user returns only what that user may see, and
 * createOpportunity makes the caller the person in charge. Each opportunity belongs to a team
 * customer, so createOpportunity resolves the customer first by id or name, then the contacts
 * within that customer only. Batch changes on id arrays are all-or-nothing: a single missing right
 * aborts delete or changeCharge with NoRight. updateOpportunity signals a missing right with an
 * unchecked IllegalStateException rather than ServiceException, so callers must catch it
 * separately.
 */
package com.belvinex.biz.crm.service;

import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.QueryFilters;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.COpportunity;

import java.util.List;

/**
 * 商机
 */
public interface IOpportunityService {

	/**
	 * 用户可见的商机，按创建时间倒序；queryFilters 可为null（页签 all/mine/share、商机名称关键字、进度 type）
	 */
	Pagination find(Pagination page, BUser user, QueryFilters queryFilters);

	/**
	 * 客户的商机（未删除的），调用方已检查客户的权限
	 */
	List<COpportunity> findByCustomer(String customerId);

	/**
	 * 用户可见的、关联了该联系人的商机
	 */
	List<COpportunity> findByContacts(BUser user, String contactsId);

	/**
	 * 商机详情页签的数量：客户、联系人、用户未完成的任务；无权查看时都为0
	 */
	List<Integer> findTabNum(BUser user, String opportunityId);

	/**
	 * 用户可见的商机，没有或无权查看时为null
	 */
	COpportunity getByUserAndId(BUser user, String opportunityId);

	/**
	 * Lookup by id with no user; getByUserAndId is the variant that applies visibility and returns
	 * null when the opportunity is hidden.
	 */
	COpportunity getEntityById(String opportunityId);

	/**
	 * 新增商机，当前用户为负责人。客户按 customerId 或 customerName 在团队中查找：没有时抛出 CUSTOMER_NULL，
	 * 用户没有该客户的权限时抛出 CUSTOMER_EXIST；联系人按 contactsId（逗号分隔）或 contactsName 在该客户的联系人中查找
	 */
	COpportunity createOpportunity(BUser user, COpportunity opportunity) throws ServiceException;

	/**
	 * 修改商机（不为null的属性，不修改客户、负责人和团队）；无权时抛出 IllegalStateException
	 */
	COpportunity updateOpportunity(BUser user, COpportunity opportunity);

	/**
	 * 删除商机；有一个无权时都不删除，抛出 NoRight
	 */
	void deleteOpportunity(BUser user, String[] ids) throws ServiceException;

	/**
	 * 转移负责人；接收人不是本团队成员或有一个商机无权时抛出 NoRight
	 */
	void changeCharge(BUser user, String toUserId, String[] ids) throws ServiceException;

	/**
	 * 添加参与成员；无权或成员不在本团队时抛出 NoRight
	 */
	void addShareEmployee(BUser user, String[] opportunityIds, String[] userIds) throws ServiceException;

	/**
	 * 删除参与成员；无权时抛出 NoRight
	 */
	void deleteShareEmployee(BUser user, String[] opportunityIds, String[] userIds) throws ServiceException;

	/**
	 * 把用户自己的任务标记为已完成
	 */
	void finishTask(BUser user, String taskId);

	/**
	 * 把用户自己的任务标记为未完成
	 */
	void unfinishTask(BUser user, String taskId);

	/**
	 * 按名称查找用户可见的商机（搜索页），列表为 COpportunity
	 */
	Pagination findAllOpportunityByName(BUser user, Pagination page, String keyword);
}
