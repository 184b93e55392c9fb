/*
 * Builds per-module reports over the records a user can see. Each module has a filter-options
 * method, a paged find method and an unpaged export method, all sharing the same QueryFilters. The
 * export methods declare ServiceException, while the paged ones declare none. getSmsUsedCount
 * reports today's bulk SMS sends, and saveUseLog stores a usage record.
 */
package com.belvinex.biz.crm.service;

import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.CommunicationVO;
import com.belvinex.biz.crm.model.CustomerContacts;
import com.belvinex.biz.crm.model.QueryFilters;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.COpportunity;
import com.belvinex.biz.crm.pojo.CService;
import com.belvinex.biz.crm.pojo.CSmsUseLog;
import com.belvinex.biz.crm.pojo.CSummaryReport;

import java.util.List;
import java.util.Map;

/**
 * 各模块的报表（用户可见的记录，按 QueryFilters 筛选）和群发短信的用量
 */
public interface IReportFormService {

	/**
	 * Returns the filter options for the customer report as an untyped map, so callers depend on
	 * its keys.
	 */
	Map<String, Object> getCustomerFilter(BUser user);

	Map<String, Object> getContactsFilter(BUser user);

	Map<String, Object> getCommunicationFilter(BUser user);

	Map<String, Object> getSummaryFilter(BUser user);

	Map<String, Object> getOpportunityFilter(BUser user);

	Map<String, Object> getServiceFilter(BUser user);

	Pagination findCustomer(Pagination page, BUser user, QueryFilters queryFilters);

	Pagination findContacts(Pagination page, BUser user, QueryFilters queryFilters);

	Pagination findCommunication(Pagination page, BUser user, QueryFilters queryFilters);

	Pagination findSummary(Pagination page, BUser user, QueryFilters queryFilters);

	Pagination findOpportunity(Pagination page, BUser user, QueryFilters queryFilters);

	Pagination findService(Pagination page, BUser user, QueryFilters queryFilters);

	/**
	 * 导出客户报表：没有关联模块时为客户（CustomerReport），关联模块 contacts, communication, opportunity, service
	 * 时为这些客户的联系人（CustomerContacts）、拜访报告（CommunicationVO）、商机、售后
	 */
	List<?> findAllCustomer(BUser user, QueryFilters queryFilters) throws ServiceException;

	/**
	 * Export counterpart of findContacts; its elements are CustomerContacts, the same type
	 * findAllCustomer yields when linked to contacts.
	 */
	List<CustomerContacts> findAllContacts(BUser user, QueryFilters queryFilters) throws ServiceException;

	/**
	 * Returns CommunicationVO, the same element type findAllCustomer produces when linked to
	 * communication.
	 */
	List<CommunicationVO> findAllCommunication(BUser user, QueryFilters queryFilters) throws ServiceException;

	List<CSummaryReport> findAllSummary(BUser user, QueryFilters queryFilters) throws ServiceException;

	List<COpportunity> findAllOpportunity(BUser user, QueryFilters queryFilters) throws ServiceException;

	List<CService> findAllService(BUser user, QueryFilters queryFilters) throws ServiceException;

	/**
	 * 用户今天已发送的短信条数
	 */
	Integer getSmsUsedCount(BUser user);

	/**
	 * Stores one SMS usage record for the user whose daily sends getSmsUsedCount reports.
	 */
	void saveUseLog(CSmsUseLog smsUseLog);
}
