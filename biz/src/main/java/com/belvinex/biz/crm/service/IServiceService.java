/*
 * Declares the after-sales record operations: paged and keyword listing, permission checks, detail
 * tab counts, participant management, owner transfer, create, update and delete. Calls that act
 * for a user take a BUser and report refusals through ServiceException error codes, except update,
 * which throws IllegalStateException. The participant, transfer and delete methods take arrays of
 * ids, so one call can cover many records. By its contract, deleteService refuses the whole batch
 * when any single record is outside the user's rights.
 */
package com.belvinex.biz.crm.service;

import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.QueryFilters;
import com.belvinex.biz.crm.model.TotalCount;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CService;
import com.belvinex.biz.crm.pojo.CServiceShare;

import java.util.List;

/**
 * 售后服务记录
 */
public interface IServiceService {

	/**
	 * 用户可见的售后，按创建时间倒序；queryFilters 可为null（页签 all/mine/share、主题关键字、状态 type）
	 */
	Pagination find(Pagination page, BUser user, QueryFilters queryFilters);

	/**
	 * 用户能否查看和修改该售后（管理员、部门主管、负责人或参与人）；用户不存在时抛出 errorUser
	 */
	boolean haveLookRight(String userId, String serviceId) throws ServiceException;

	/**
	 * Takes only an id and no user, so it cannot apply a visibility rule of its own.
	 */
	CService getEntityById(String serviceId);

	/**
	 * 客户的售后（未删除的），调用方已检查客户的权限
	 */
	List<CService> findByCustomer(String customerId);

	/**
	 * 售后详情页签的数量：customer 客户、task 用户未完成的任务、share 参与成员；无权查看时为空
	 */
	List<TotalCount> findTabNum(String userId, String serviceId);

	/**
	 * 售后的参与成员（含姓名）
	 */
	List<CServiceShare> findShareEmployee(String serviceId);

	/**
	 * 添加参与成员；无权或成员不在本团队时抛出 noRight
	 */
	void addShareEmployee(String[] serviceIds, String[] userIds, BUser user) throws ServiceException;

	/**
	 * 删除参与成员；无权时抛出 noRight
	 */
	void deleteShareEmployee(String[] serviceIds, String[] userIds, BUser user) throws ServiceException;

	/**
	 * 转移负责人；接收人不是本团队成员时抛出 errorUser，有一个售后无权时抛出 noRight
	 */
	void changeCharge(String[] serviceIds, String toUserId, BUser user) throws ServiceException;

	/**
	 * 新增售后，当前用户为负责人。客户按 customerId 或 customerName 在团队中查找：没有时抛出 CUSTOMER_NULL，
	 * 用户没有该客户的权限时抛出 CUSTOMER_EXIST
	 */
	CService createSevice(BUser user, CService service) throws ServiceException;

	/**
	 * 修改售后（不为null的属性，不修改客户、负责人和团队）；无权时抛出 IllegalStateException
	 */
	CService update(BUser user, CService service);

	/**
	 * 删除售后；有一个无权时都不删除，抛出 NoRight，消息为该售后的主题
	 */
	void deleteService(BUser user, String[] ids) throws ServiceException;

	/**
	 * 按主题查找用户可见的售后（搜索页），列表为 CService
	 */
	Pagination findAllServiceByName(BUser user, Pagination page, String keyword);
}
