/*
 * Backs report pages and exports by delegating to the module services. Filter descriptors come
 * either from each module or from the shared tabs map; paged finds pass straight through, while
 * the findAll variants request a single page large enough for every row. Communication results are
 * converted to view objects and given the author's department. The base entity is CSmsUseLog, used
 * by the methods that count the user's SMS use since midnight and write usage logs.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.CommunicationVO;
import com.belvinex.biz.crm.model.CustomerContacts;
import com.belvinex.biz.crm.model.CustomerReport;
import com.belvinex.biz.crm.model.QueryFilters;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CCommunication;
import com.belvinex.biz.crm.pojo.CContacts;
import com.belvinex.biz.crm.pojo.COpportunity;
import com.belvinex.biz.crm.pojo.CService;
import com.belvinex.biz.crm.pojo.CSmsUseLog;
import com.belvinex.biz.crm.pojo.CSummaryReport;
import com.belvinex.biz.crm.service.ICommunicationService;
import com.belvinex.biz.crm.service.IContactsService;
import com.belvinex.biz.crm.service.ICustomerService;
import com.belvinex.biz.crm.service.IOpportunityService;
import com.belvinex.biz.crm.service.IReportFormService;
import com.belvinex.biz.crm.service.IServiceService;
import com.belvinex.biz.crm.service.ISummaryReportService;
import com.belvinex.biz.crm.service.IUserService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * 报表取自各模块的查询：用户可见的记录，按 QueryFilters 筛选；导出时取全部
 */
@Service("reportFormService")
public class ReportFormServiceImpl extends BaseServiceImpl<CSmsUseLog> implements IReportFormService {

	@Resource
	private ICustomerService customerService;

	@Resource
	private IContactsService contactsService;

	@Resource
	private ICommunicationService communicationService;

	@Resource
	private ISummaryReportService summaryReportService;

	@Resource
	private IOpportunityService opportunityService;

	@Resource
	private IServiceService serviceService;

	@Resource
	private IUserService userService;

	public ReportFormServiceImpl() {
		super(CSmsUseLog.class, "id");
	}

	@Override
	public Map<String, Object> getCustomerFilter(BUser user) {
		return customerService.getReportFilter(user);
	}

	@Override
	public Map<String, Object> getContactsFilter(BUser user) {
		return contactsService.getReportFilter(user);
	}

	@Override
	public Map<String, Object> getCommunicationFilter(BUser user) {
		return communicationService.getReportFilter(user);
	}

	@Override
	public Map<String, Object> getSummaryFilter(BUser user) {
		Map<String, Object> filter = tabs();
		// Summary types offered are the distinct non-null cycles of the team's undeleted reports,
		// sorted.
		filter.put("types", jdbcTemplate.queryForList("SELECT DISTINCT cycle FROM c_summary_report WHERE company_id = ? AND is_delete = FALSE"
				+ " AND cycle IS NOT NULL ORDER BY cycle", String.class, user.getCompanyId()));
		return filter;
	}

	@Override
	public Map<String, Object> getOpportunityFilter(BUser user) {
		// Opportunities and services offer only the tabs, with no type list.
		return tabs();
	}

	@Override
	public Map<String, Object> getServiceFilter(BUser user) {
		return tabs();
	}

	/**
	 * 页签：全部、我负责的、我参与的
	 */
	private static Map<String, Object> tabs() {
		Map<String, String> tabs = new LinkedHashMap<String, String>();
		tabs.put("all", "全部");
		tabs.put("mine", "我负责的");
		tabs.put("share", "我参与的");
		// A HashMap so callers such as getSummaryFilter can add keys; tab order is kept by the
		// inner LinkedHashMap.
		Map<String, Object> filter = new HashMap<String, Object>();
		filter.put("tabs", tabs);
		return filter;
	}

	@Override
	public Pagination findCustomer(Pagination page, BUser user, QueryFilters queryFilters) {
		return customerService.find(page, user, queryFilters);
	}

	@Override
	public Pagination findContacts(Pagination page, BUser user, QueryFilters queryFilters) {
		return contactsService.find(page, user, queryFilters);
	}

	@Override
	public Pagination findCommunication(Pagination page, BUser user, QueryFilters queryFilters) {
		page = communicationService.find(page, user, queryFilters);
		// The page's list is replaced with view objects that carry the author's department.
		page.setList(withDepartment(communicationService.transferToVOList(page.getList())));
		return page;
	}

	@Override
	public Pagination findSummary(Pagination page, BUser user, QueryFilters queryFilters) {
		return summaryReportService.find(page, user, queryFilters);
	}

	@Override
	public Pagination findOpportunity(Pagination page, BUser user, QueryFilters queryFilters) {
		return opportunityService.find(page, user, queryFilters);
	}

	@Override
	public Pagination findService(Pagination page, BUser user, QueryFilters queryFilters) {
		return serviceService.find(page, user, queryFilters);
	}

	@Override
	public List<?> findAllCustomer(BUser user, QueryFilters queryFilters) {
		List<CustomerReport> customers = customerService.findAllByFilter(user, queryFilters);
		// queryFilters must be non-null; without a report filter the related type is null and the
		// customers themselves are returned.
		String related = queryFilters.getReportFilter() == null ? null : queryFilters.getReportFilter().getRelatedModuleType();
		if ("contacts".equals(related)) {
			// The contacts are loaded once for the user and filtered in memory to the matching
			// customers.
			Set<String> customerIds = new HashSet<String>();
			for (CustomerReport customer : customers) {
				customerIds.add(customer.getCustomerId());
			}
			List<CustomerContacts> contacts = new ArrayList<CustomerContacts>();
			for (CustomerContacts contact : contactsService.findAllContacts(user)) {
				if (customerIds.contains(contact.getCustomerId())) {
					contacts.add(contact);
				}
			}
			return contacts;
		}
		if ("communication".equals(related)) {
			List<CCommunication> comms = new ArrayList<CCommunication>();
			for (CustomerReport customer : customers) {
				// One query per customer; results are concatenated in customer order.
				comms.addAll(communicationService.findByCustomer(user, customer.getCustomerId()));
			}
			return withDepartment(communicationService.transferToVOList(comms));
		}
		if ("opportunity".equals(related)) {
			List<COpportunity> opportunities = new ArrayList<COpportunity>();
			for (CustomerReport customer : customers) {
				// Every undeleted opportunity of each listed customer is included, since this
				// lookup takes no user.
				opportunities.addAll(opportunityService.findByCustomer(customer.getCustomerId()));
			}
			return opportunities;
		}
		if ("service".equals(related)) {
			List<CService> services = new ArrayList<CService>();
			for (CustomerReport customer : customers) {
				services.addAll(serviceService.findByCustomer(customer.getCustomerId()));
			}
			return services;
		}
		return customers;
	}

	@Override
	public List<CustomerContacts> findAllContacts(BUser user, QueryFilters queryFilters) {
		Set<String> ids = new HashSet<String>();
		// Runs the filtered contacts query over all rows only to collect matching ids, casting
		// each element to CContacts, then keeps the CustomerContacts rows with those ids.
		for (Object contact : contactsService.find(all(), user, queryFilters).getList()) {
			ids.add(((CContacts) contact).getContactsId());
		}
		List<CustomerContacts> list = new ArrayList<CustomerContacts>();
		// Output follows the order of findAllContacts, not that of the filtered query.
		for (CustomerContacts contact : contactsService.findAllContacts(user)) {
			if (ids.contains(contact.getContactsId())) {
				list.add(contact);
			}
		}
		return list;
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<CommunicationVO> findAllCommunication(BUser user, QueryFilters queryFilters) {
		return withDepartment(communicationService.transferToVOList(communicationService.find(all(), user, queryFilters).getList()));
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<CSummaryReport> findAllSummary(BUser user, QueryFilters queryFilters) {
		return summaryReportService.find(all(), user, queryFilters).getList();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<COpportunity> findAllOpportunity(BUser user, QueryFilters queryFilters) {
		return opportunityService.find(all(), user, queryFilters).getList();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<CService> findAllService(BUser user, QueryFilters queryFilters) {
		return serviceService.find(all(), user, queryFilters).getList();
	}

	/**
	 * 导出用的一页：全部记录
	 */
	private static Pagination all() {
		// Page 1 sized Integer.MAX_VALUE so the whole result fits on one page.
		return new Pagination(1L, Integer.MAX_VALUE);
	}

	/**
	 * 填上报告人的部门
	 */
	private List<CommunicationVO> withDepartment(List<CommunicationVO> list) {
		// Caches the department per user id so each author is looked up once; containsKey lets a
		// missing user be cached as null too instead of being looked up again.
		Map<String, String> departments = new HashMap<String, String>();
		for (CommunicationVO vo : list) {
			if (!departments.containsKey(vo.getUserId())) {
				BUser author = userService.getById(vo.getUserId());
				departments.put(vo.getUserId(), author == null ? null : author.getDepartment());
			}
			// Sets the field on the given objects and returns the same list.
			vo.setDepartment(departments.get(vo.getUserId()));
		}
		return list;
	}

	@Override
	public Integer getSmsUsedCount(BUser user) {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		// COALESCE turns a day with no rows into 0 instead of null; sms_num is summed, so one log
		// row can count several messages.
		return jdbcTemplate.queryForObject("SELECT COALESCE(SUM(sms_num), 0) FROM c_sms_use_log WHERE user_id = ? AND create_time >= ?", Integer.class,
				user.getUserId(), new Timestamp(today.getTimeInMillis()));
	}

	@Override
	public void saveUseLog(CSmsUseLog smsUseLog) {
		// The create time is set here, overwriting any value on the input.
		smsUseLog.setCreateTime(new Date());
		addEntity(smsUseLog);
	}
}
