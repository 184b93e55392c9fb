/*
 * Manages a team's customers for its members. haveRight and getByUserAndId decide access: an
 * administrator, department head, person in charge or participant may see and change a customer,
 * and every listing, search and export that takes a user returns only such customers. Customer
 * names are unique within a team, so create, update and import all reject a duplicate, and
 * getByCustomerName and isExistCustomer look customers up by that name. Batch methods on id arrays
 * are all-or-nothing on rights. Per-user tasks and participant lists also hang off each customer.
 */
package com.belvinex.biz.crm.service;

import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.CustomerReport;
import com.belvinex.biz.crm.model.QueryFilters;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CCustomer;
import com.belvinex.biz.crm.pojo.CCustomerShare;
import com.belvinex.biz.crm.pojo.CCustomerTask;

import java.util.List;
import java.util.Map;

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

	/**
	 * Takes no user, so it cannot filter by visibility; getByUserAndId or haveRight is the path
	 * when access matters.
	 */
	CCustomer getEntityById(String customerId);

	/**
	 * 列表页的筛选项：页签 tabs，团队的客户类型 types，用户的标签 tags
	 */
	Map<String, Object> getReportFilter(BUser user);

	/**
	 * 用户可见的客户，按创建时间倒序，queryFilters 可为null
	 */
	Pagination find(Pagination page, BUser user, QueryFilters queryFilters);

	/**
	 * 导出：按条件查询用户可见的全部客户，标签以逗号连接
	 */
	List<CustomerReport> findAllByFilter(BUser user, QueryFilters queryFilters);

	/**
	 * 新增客户，当前用户为负责人；团队中已有同名客户时抛出 CUSTOMER_EXIST
	 */
	CCustomer createCustomer(BUser user, CCustomer customer) throws ServiceException;

	/**
	 * 修改客户资料（不修改负责人和团队）；无权时抛出 NoRight，与其他客户重名时抛出 CUSTOMER_EXIST
	 */
	CCustomer updateCustomer(BUser user, CCustomer customer) throws ServiceException;

	/**
	 * 删除客户；有一个无权时都不删除，抛出 NoRight
	 */
	void deleteCustomer(BUser user, String[] ids) throws ServiceException;

	/**
	 * 转移负责人；接收人不是本团队成员或有一个客户无权时抛出 NoRight
	 */
	void changeCharge(BUser user, String toUserId, String[] ids) throws ServiceException;

	/**
	 * 客户详情页签的数量：拜访报告、联系人、商机、售后、未完成的任务、参与成员
	 */
	List<Integer> findTabNum(BUser user, String customerId);

	/**
	 * 用户在该客户上的任务日程
	 */
	List<CCustomerTask> findTask(BUser user, String customerId);

	/**
	 * 用户在该客户上最近截止的未完成任务
	 */
	List<CCustomerTask> findTopUnfinishTask(BUser user, String customerId, Integer total);

	/**
	 * Takes the acting user with the task id; a finished task drops out of findTopUnfinishTask and
	 * out of the unfinished-task count in findTabNum.
	 */
	void finishTask(BUser user, String taskId);

	/**
	 * Reverses finishTask, putting the task back among the unfinished ones that findTabNum counts
	 * and findTopUnfinishTask lists.
	 */
	void unfinishTask(BUser user, String taskId);

	/**
	 * 新增任务日程，需要有该客户的权限
	 */
	CCustomerTask createTask(BUser user, CCustomerTask task);

	/**
	 * Counterpart of createTask; returns nothing, so the caller gets no result telling whether a
	 * task was removed.
	 */
	void deleteTask(BUser user, String taskId);

	/**
	 * 客户的参与成员（含姓名）
	 */
	List<CCustomerShare> findCustomerShareEmployee(String customerId);

	/**
	 * 添加参与成员；无权或成员不在本团队时抛出 NoRight
	 */
	void addShareEmployee(BUser user, String[] customerIds, String[] userIds) throws ServiceException;

	/**
	 * 删除参与成员；无权时抛出 NoRight
	 */
	void deleteShareEmployee(BUser user, String[] customerIds, String[] userIds) throws ServiceException;

	/**
	 * 把客户的参与成员设置为 userIds（只含本团队成员）
	 */
	void updateShareEmployee(BUser user, String[] customerIds, String[] userIds);

	/**
	 * 团队使用过的客户类型
	 */
	List<String> findCustomerType(String companyId);

	/**
	 * 按名称查找用户可见的客户（选择客户用），keyword 为空时为全部
	 */
	Pagination findAllCustomerByName(BUser user, Pagination page, String keyword);

	/**
	 * 按名称查找用户可见的客户（搜索页）
	 */
	Pagination findCustomerByName(Pagination page, BUser user, String keyword);

	/**
	 * 售后服务记录所属的客户
	 */
	CCustomer getByService(String serviceId);

	/**
	 * 团队中该名称的客户
	 */
	CCustomer getByCustomerName(String customerName, String companyId);

	/**
	 * 团队中是否已有该名称的客户
	 */
	boolean isExistCustomer(String customerName, BUser user);

	/**
	 * 导入客户，进度记在模块 CUSTOMER 下；没有名称或重名的行记为错误
	 * @param beginRowNum 数据开始的行（从0计）
	 */
	void importCustomer(BUser user, List<CCustomer> customerList, int beginRowNum);
}
