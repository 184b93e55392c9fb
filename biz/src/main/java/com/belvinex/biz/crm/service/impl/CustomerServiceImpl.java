/*
 * Serves customer records for a user. Most lookups and listings first narrow c_customer to the
 * rows the user may see through visible, and haveRight turns that same query into the permission
 * check used by updates, deletes, tasks and share members. Filtered listings build a WHERE clause
 * and its bind list side by side, then fillTags adds each row's tags with one extra query. Tasks,
 * share members and counts live in their own tables keyed by customer_id. importCustomer feeds
 * rows through createCustomer while writing progress into a shared map.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.CustomerReport;
import com.belvinex.biz.crm.model.QueryFilters;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CCustomer;
import com.belvinex.biz.crm.pojo.CCustomerShare;
import com.belvinex.biz.crm.pojo.CCustomerTask;
import com.belvinex.biz.crm.service.ICommunicationService;
import com.belvinex.biz.crm.service.IContactsService;
import com.belvinex.biz.crm.service.ICustomerService;
import com.belvinex.biz.crm.service.ICustomerUserTagService;
import com.belvinex.biz.crm.service.IImportProgressService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Service;

@Service("customerService")
public class CustomerServiceImpl extends BaseServiceImpl<CCustomer> implements ICustomerService {

	/** 用户参与的客户 */
	static final String SHARE_SQL = "SELECT customer_id FROM c_customer_share WHERE user_id = ?";

	@Resource
	private IContactsService contactsService;

	@Resource
	private ICommunicationService communicationService;

	@Resource
	private ICustomerUserTagService customerUserTagService;

	@Resource
	private IImportProgressService importProgressService;

	public CustomerServiceImpl() {
		super(CCustomer.class, "customer_id");
	}

	/**
	 * 用户可见的客户的条件
	 */
	String visible(BUser user, List<Object> args) {
		// visibleCondition receives args so it can append its own bind values. Callers therefore
		// call visible before adding parameters of their own, which keeps the values in
		// placeholder order.
		return visibleCondition(user, "charge_user_id", "customer_id", SHARE_SQL, args);
	}

	@Override
	public CCustomer getByUserAndId(BUser user, String customerId) {
		List<Object> args = new ArrayList<Object>();
		// visible runs while the string is built, so its values are already in args when
		// customerId is appended for the final placeholder.
		String sql = "SELECT * FROM c_customer WHERE " + visible(user, args) + " AND customer_id = ?";
		args.add(customerId);
		return findOne(sql, args.toArray());
	}

	@Override
	public boolean haveRight(BUser user, String customerId) {
		// A customer outside the user's visible set yields no row and so false. This is the
		// permission test behind most writes in this class.
		return getByUserAndId(user, customerId) != null;
	}

	@Override
	public Pagination findCustomerForWechat(BUser user, Pagination page, String name) {
		List<Object> args = new ArrayList<Object>();
		String sql = "SELECT customer_id, customer_name, phone, address FROM c_customer WHERE " + visible(user, args) + " AND customer_name LIKE ?"
				+ " ORDER BY create_time DESC";
		args.add("%" + name + "%");
		// Mapped to CustomerReport because fillTags casts each row to that type before setting its
		// tags.
		page = findPage(page, CustomerReport.class, sql, args.toArray());
		fillTags(page.getList());
		return page;
	}

	@Override
	public Map<String, Object> getReportFilter(BUser user) {
		List<Map<String, String>> tabs = new ArrayList<Map<String, String>>();
		tabs.add(tab("all", "全部客户"));
		tabs.add(tab("mine", "我负责的"));
		tabs.add(tab("share", "我参与的"));
		// LinkedHashMap keeps tabs, types and tags in insertion order in the result.
		Map<String, Object> filter = new LinkedHashMap<String, Object>();
		filter.put("tabs", tabs);
		// Types come from the company's stored customers and tags from the user's own tag list, so
		// both follow stored data rather than fixed options.
		filter.put("types", findCustomerType(user.getCompanyId()));
		filter.put("tags", customerUserTagService.findByUser(user));
		return filter;
	}

	private static Map<String, String> tab(String value, String name) {
		Map<String, String> tab = new LinkedHashMap<String, String>();
		tab.put("value", value);
		tab.put("name", name);
		return tab;
	}

	@Override
	public Pagination find(Pagination page, BUser user, QueryFilters queryFilters) {
		List<Object> args = new ArrayList<Object>();
		// Unlike findAllByFilter, this page is not mapped to CustomerReport and gets no tags.
		String sql = "SELECT * FROM c_customer WHERE " + filterCondition(user, queryFilters, args) + " ORDER BY create_time DESC";
		return findPage(page, sql, args.toArray());
	}

	@Override
	public List<CustomerReport> findAllByFilter(BUser user, QueryFilters queryFilters) {
		List<Object> args = new ArrayList<Object>();
		String sql = "SELECT * FROM c_customer WHERE " + filterCondition(user, queryFilters, args) + " ORDER BY create_time DESC";
		// Returns the whole filtered result without paging, in the same order as find, so that
		// fillTags can attach tags.
		List<CustomerReport> list = jdbcTemplate.query(sql, new BeanPropertyRowMapper<CustomerReport>(CustomerReport.class), args.toArray());
		fillTags(list);
		return list;
	}

	/**
	 * 可见的客户再按页签（mine 我负责的，share 我参与的）、名称关键字、标签和客户类型筛选
	 */
	private String filterCondition(BUser user, QueryFilters filters, List<Object> args) {
		// Starts from the visibility clause, so each filter only narrows what the user can already
		// see. Each appended placeholder gets its value right after it. Example: tab mine and
		// keyword ' acme ' give visibility AND charge_user_id = ? AND customer_name LIKE ?, with
		// the user id and '%acme%' following the visibility values.
		StringBuilder sql = new StringBuilder(visible(user, args));
		// With no filters the result is the bare visibility clause.
		if (filters == null) {
			return sql.toString();
		}
		// Any tab other than mine or share, including all or null, adds no condition.
		if ("mine".equals(filters.getTab())) {
			sql.append(" AND charge_user_id = ?");
			args.add(user.getUserId());
		} else if ("share".equals(filters.getTab())) {
			// SHARE_SQL is reused as a subquery, so its one placeholder takes the user id.
			sql.append(" AND customer_id IN (" + SHARE_SQL + ")");
			args.add(user.getUserId());
		}
		if (StringUtils.isNotBlank(filters.getKeyword())) {
			sql.append(" AND customer_name LIKE ?");
			args.add("%" + filters.getKeyword().trim() + "%");
		}
		if (StringUtils.isNotBlank(filters.getTag())) {
			// The tag must match exactly after trimming. A customer with several tags matches if
			// any one of them is equal.
			sql.append(" AND customer_id IN (SELECT customer_id FROM c_customer_tag WHERE tag = ?)");
			args.add(filters.getTag().trim());
		}
		if (StringUtils.isNotBlank(filters.getType())) {
			sql.append(" AND customer_type = ?");
			args.add(filters.getType().trim());
		}
		return sql.toString();
	}

	/**
	 * 填入每个客户的标签，以逗号连接
	 */
	private void fillTags(List<?> rows) {
		// Null or empty input returns early, which also avoids an IN list with no values.
		if (rows == null || rows.isEmpty()) {
			return;
		}
		// Keyed by customer id. A duplicated id keeps only its last row, so an earlier copy of
		// that row gets no tags.
		Map<String, CustomerReport> reports = new HashMap<String, CustomerReport>();
		for (Object row : rows) {
			reports.put(((CustomerReport) row).getCustomerId(), (CustomerReport) row);
		}
		// One query fetches the tags of all listed customers, with one bind value per map key.
		// Ordering by create_time joins the tags in the order they were added.
		List<Map<String, Object>> tags = jdbcTemplate.queryForList("SELECT customer_id, tag FROM c_customer_tag WHERE customer_id IN ("
				+ marks(reports.size()) + ") ORDER BY create_time", reports.keySet().toArray());
		for (Map<String, Object> tag : tags) {
			CustomerReport report = reports.get(tag.get("customer_id"));
			// The first tag sets the field and later ones are appended after a comma. For example,
			// tags A then B give 'A,B'.
			report.setTags(report.getTags() == null ? (String) tag.get("tag") : report.getTags() + "," + tag.get("tag"));
		}
	}

	@Override
	public CCustomer createCustomer(BUser user, CCustomer customer) throws ServiceException {
		// The name is trimmed, and a null or blank name is rejected before any lookup.
		String name = StringUtils.trimToNull(customer.getCustomerName());
		if (name == null) {
			throw new ServiceException("CUSTOMER_NULL", "客户名称不能为空");
		}
		// The duplicate check is per company and ignores soft-deleted customers, because
		// getByCustomerName filters is_delete.
		if (getByCustomerName(name, user.getCompanyId()) != null) {
			throw new ServiceException("CUSTOMER_EXIST", "客户【" + name + "】已存在");
		}
		// Caller-supplied id, company, owner and timestamps are overwritten, so the creator always
		// becomes the responsible user.
		customer.setCustomerId(null);
		customer.setCustomerName(name);
		customer.setCompanyId(user.getCompanyId());
		customer.setChargeUserId(user.getUserId());
		customer.setChargeUserName(user.getName());
		customer.setCreateUserId(user.getUserId());
		customer.setCreateTime(new Date());
		customer.setUpdateTime(null);
		customer.setIsDelete(false);
		addEntity(customer);
		// The log reads the id from the entity after addEntity has run.
		addOperateLog(user, "customer", customer.getCustomerId(), "添加了客户【" + customer.getCustomerName() + "】");
		return customer;
	}

	@Override
	public CCustomer updateCustomer(BUser user, CCustomer customer) throws ServiceException {
		// Permission is checked against the stored row before anything else.
		if (!haveRight(user, customer.getCustomerId())) {
			throw new ServiceException("NoRight", "您无权修改该客户");
		}
		// A null name leaves the name unchanged, while a blank name is an error.
		if (customer.getCustomerName() != null) {
			String name = StringUtils.trimToNull(customer.getCustomerName());
			if (name == null) {
				throw new ServiceException("CUSTOMER_NULL", "客户名称不能为空");
			}
			// customer_id <> ? excludes the customer itself, so saving under its current name
			// passes.
			if (findOne("SELECT * FROM c_customer WHERE company_id = ? AND customer_name = ? AND is_delete = FALSE AND customer_id <> ?",
					user.getCompanyId(), name, customer.getCustomerId()) != null) {
				throw new ServiceException("CUSTOMER_EXIST", "客户【" + name + "】已存在");
			}
			customer.setCustomerName(name);
		}
		// 负责人、团队和创建信息不在这里修改
		customer.setCompanyId(null);
		customer.setChargeUserId(null);
		customer.setChargeUserName(null);
		customer.setCreateUserId(null);
		customer.setCreateTime(null);
		customer.setCreateType(null);
		customer.setIsDelete(null);
		customer.setUpdateTime(new Date());
		updateEntitySelective(customer);
		// Reloads the row so that the returned object and the log show stored values, not just the
		// fields that were sent in.
		CCustomer updated = getEntityById(customer.getCustomerId());
		addOperateLog(user, "customer", updated.getCustomerId(), "修改了客户【" + updated.getCustomerName() + "】");
		return updated;
	}

	/**
	 * 每个客户都要有权限，否则抛出 NoRight
	 */
	private void checkRight(BUser user, String[] ids, String message) throws ServiceException {
		// All ids are checked before the caller changes anything, so one forbidden id aborts the
		// whole batch with nothing touched. An empty array passes.
		for (String id : ids) {
			if (!haveRight(user, id)) {
				throw new ServiceException("NoRight", message);
			}
		}
	}

	@Override
	public void deleteCustomer(BUser user, String[] ids) throws ServiceException {
		checkRight(user, ids, "您无权删除该客户");
		for (String id : ids) {
			// This is a soft delete: the row stays with is_delete set, and the name for the log is
			// read after the update.
			jdbcTemplate.update("UPDATE c_customer SET is_delete = TRUE, update_time = ? WHERE customer_id = ?", new Date(), id);
			addOperateLog(user, "customer", id, "删除了客户【" + getEntityById(id).getCustomerName() + "】");
		}
	}

	@Override
	public void changeCharge(BUser user, String toUserId, String[] ids) throws ServiceException {
		// The target must resolve to a team member name. This is checked before the customer
		// rights, and the name is stored alongside the id.
		String toUserName = teamMemberName(user, toUserId);
		if (toUserName == null) {
			throw new ServiceException("NoRight", "只能转移给本团队的成员");
		}
		checkRight(user, ids, "您无权转移该客户");
		for (String id : ids) {
			jdbcTemplate.update("UPDATE c_customer SET charge_user_id = ?, charge_user_name = ?, update_time = ? WHERE customer_id = ?",
					toUserId, toUserName, new Date(), id);
		}
	}

	@Override
	public List<Integer> findTabNum(BUser user, String customerId) {
		List<Integer> nums = new ArrayList<Integer>();
		// Without access the list still has six entries, all zero, so callers can index it the
		// same way.
		if (!haveRight(user, customerId)) {
			for (int i = 0; i < 6; i++) {
				nums.add(0);
			}
			return nums;
		}
		// Counts are in this order: communications, contacts, opportunities, services, this user's
		// unfinished tasks, share members.
		nums.add(communicationService.findByCustomer(user, customerId).size());
		nums.add(contactsService.findByCustomer(customerId).size());
		nums.add(count("SELECT COUNT(*) FROM c_opportunity WHERE customer_id = ? AND is_delete = FALSE", customerId));
		nums.add(count("SELECT COUNT(*) FROM c_service WHERE customer_id = ? AND is_delete = FALSE", customerId));
		nums.add(count("SELECT COUNT(*) FROM c_customer_task WHERE customer_id = ? AND user_id = ? AND is_finish = FALSE", customerId,
				user.getUserId()));
		nums.add(count("SELECT COUNT(*) FROM c_customer_share WHERE customer_id = ?", customerId));
		return nums;
	}

	private int count(String sql, Object... args) {
		// COUNT(*) always returns one row, so queryForObject yields a value that is unboxed to
		// int.
		return jdbcTemplate.queryForObject(sql, Integer.class, args);
	}

	@Override
	public List<CCustomerTask> findTask(BUser user, String customerId) {
		if (!haveRight(user, customerId)) {
			return new ArrayList<CCustomerTask>();
		}
		// Sorting on is_finish puts unfinished tasks before finished ones, each group ordered by
		// task_time. Only the calling user's tasks are listed.
		return jdbcTemplate.query("SELECT * FROM c_customer_task WHERE customer_id = ? AND user_id = ? ORDER BY is_finish, task_time",
				new BeanPropertyRowMapper<CCustomerTask>(CCustomerTask.class), customerId, user.getUserId());
	}

	@Override
	public List<CCustomerTask> findTopUnfinishTask(BUser user, String customerId, Integer total) {
		if (!haveRight(user, customerId)) {
			return new ArrayList<CCustomerTask>();
		}
		// total is bound to LIMIT ?, which caps how many of the earliest open tasks are returned.
		return jdbcTemplate.query("SELECT * FROM c_customer_task WHERE customer_id = ? AND user_id = ? AND is_finish = FALSE ORDER BY task_time LIMIT ?",
				new BeanPropertyRowMapper<CCustomerTask>(CCustomerTask.class), customerId, user.getUserId(), total);
	}

	@Override
	public void finishTask(BUser user, String taskId) {
		// The user_id condition limits the change to the user's own task. Another user's task id
		// updates nothing and raises no error.
		jdbcTemplate.update("UPDATE c_customer_task SET is_finish = TRUE, finish_time = ? WHERE task_id = ? AND user_id = ?", new Date(), taskId,
				user.getUserId());
	}

	@Override
	public void unfinishTask(BUser user, String taskId) {
		// Clearing finish_time as well makes the task count as open again in findTabNum and the
		// task lists.
		jdbcTemplate.update("UPDATE c_customer_task SET is_finish = FALSE, finish_time = NULL WHERE task_id = ? AND user_id = ?", taskId,
				user.getUserId());
	}

	@Override
	public CCustomerTask createTask(BUser user, CCustomerTask task) {
		// Throws an unchecked exception because the method declares no checked one.
		if (!haveRight(user, task.getCustomerId())) {
			throw new IllegalStateException("用户权限不足");
		}
		// Id, owner, finish state and create time are reset, so a new task always starts open and
		// belongs to the caller.
		task.setTaskId(null);
		task.setUserId(user.getUserId());
		task.setIsFinish(false);
		task.setFinishTime(null);
		task.setCreateTime(new Date());
		insert(task, "c_customer_task", "task_id");
		return task;
	}

	@Override
	public void deleteTask(BUser user, String taskId) {
		// As with finishTask, only a task owned by the caller can be removed.
		jdbcTemplate.update("DELETE FROM c_customer_task WHERE task_id = ? AND user_id = ?", taskId, user.getUserId());
	}

	@Override
	public List<CCustomerShare> findCustomerShareEmployee(String customerId) {
		// The LEFT JOIN keeps share rows whose user is missing, with a null user_name.
		return jdbcTemplate.query("SELECT s.id, s.customer_id, s.user_id, u.name AS user_name FROM c_customer_share s"
				+ " LEFT JOIN b_user u ON u.user_id = s.user_id WHERE s.customer_id = ? ORDER BY u.name",
				new BeanPropertyRowMapper<CCustomerShare>(CCustomerShare.class), customerId);
	}

	@Override
	public void addShareEmployee(BUser user, String[] customerIds, String[] userIds) throws ServiceException {
		// Customer rights and every user's team membership are checked before the first insert, so
		// one bad entry leaves all shares unchanged.
		checkRight(user, customerIds, "您无权修改该客户的参与成员");
		for (String userId : userIds) {
			if (teamMemberName(user, userId) == null) {
				throw new ServiceException("NoRight", "只能添加本团队的成员");
			}
		}
		for (String customerId : customerIds) {
			for (String userId : userIds) {
				// addShare skips pairs that already exist, so repeating a call adds no duplicates.
				addShare(customerId, userId);
			}
		}
	}

	private void addShare(String customerId, String userId) {
		// A row is inserted only when the count for this customer-user pair is zero.
		if (count("SELECT COUNT(*) FROM c_customer_share WHERE customer_id = ? AND user_id = ?", customerId, userId) == 0) {
			jdbcTemplate.update("INSERT INTO c_customer_share (id, customer_id, user_id) VALUES (?, ?, ?)", newId(), customerId, userId);
		}
	}

	@Override
	public void deleteShareEmployee(BUser user, String[] customerIds, String[] userIds) throws ServiceException {
		checkRight(user, customerIds, "您无权修改该客户的参与成员");
		for (String customerId : customerIds) {
			for (String userId : userIds) {
				// Pairs that do not exist are simply not matched.
				jdbcTemplate.update("DELETE FROM c_customer_share WHERE customer_id = ? AND user_id = ?", customerId, userId);
			}
		}
	}

	@Override
	public void updateShareEmployee(BUser user, String[] customerIds, String[] userIds) {
		try {
			// A failed check is rethrown as IllegalStateException carrying the message, because
			// this method declares no checked exception.
			checkRight(user, customerIds, "您无权修改该客户的参与成员");
		} catch (ServiceException e) {
			throw new IllegalStateException(e.getMessage());
		}
		for (String customerId : customerIds) {
			// Replaces the customer's whole share list: existing rows are removed first, then the
			// given users are added. An empty userIds array leaves no members.
			jdbcTemplate.update("DELETE FROM c_customer_share WHERE customer_id = ?", customerId);
			for (String userId : userIds) {
				// Unlike in addShareEmployee, users outside the team are skipped silently rather
				// than rejected.
				if (teamMemberName(user, userId) != null) {
					addShare(customerId, userId);
				}
			}
		}
	}

	@Override
	public List<String> findCustomerType(String companyId) {
		// Returns the distinct, non-empty types of the company's undeleted customers, sorted.
		// getReportFilter offers these as type filters.
		return jdbcTemplate.queryForList("SELECT DISTINCT customer_type FROM c_customer WHERE company_id = ? AND is_delete = FALSE"
				+ " AND customer_type IS NOT NULL AND customer_type <> '' ORDER BY customer_type", String.class, companyId);
	}

	@Override
	public Pagination findAllCustomerByName(BUser user, Pagination page, String keyword) {
		List<Object> args = new ArrayList<Object>();
		String sql = "SELECT * FROM c_customer WHERE " + visible(user, args);
		// A blank keyword leaves out the name filter, so all visible customers are paged.
		if (StringUtils.isNotBlank(keyword)) {
			sql += " AND customer_name LIKE ?";
			args.add("%" + keyword.trim() + "%");
		}
		return findPage(page, sql + " ORDER BY create_time DESC", args.toArray());
	}

	@Override
	public Pagination findCustomerByName(Pagination page, BUser user, String keyword) {
		// Runs the same search, with the page and user arguments swapped.
		return findAllCustomerByName(user, page, keyword);
	}

	@Override
	public CCustomer getByService(String serviceId) {
		// Returns the customer a service record belongs to, unless that customer is soft-deleted.
		return findOne("SELECT c.* FROM c_customer c JOIN c_service s ON s.customer_id = c.customer_id WHERE s.service_id = ? AND c.is_delete = FALSE",
				serviceId);
	}

	@Override
	public CCustomer getByCustomerName(String customerName, String companyId) {
		// The name is trimmed before matching. Soft-deleted customers don't count, so their names
		// can be used again.
		return findOne("SELECT * FROM c_customer WHERE company_id = ? AND customer_name = ? AND is_delete = FALSE", companyId,
				StringUtils.trim(customerName));
	}

	@Override
	public boolean isExistCustomer(String customerName, BUser user) {
		return getByCustomerName(customerName, user.getCompanyId()) != null;
	}

	@Override
	public void importCustomer(BUser user, List<CCustomer> customerList, int beginRowNum) {
		// The map comes from the import progress service and is updated in place as rows are
		// processed. The errors list is stored before it is filled, so the map's entry grows along
		// with it.
		Map<String, Object> progress = importProgressService.getProgress("CUSTOMER", user.getUserId());
		List<String> errors = new ArrayList<String>();
		int success = 0;
		progress.put("total", customerList.size());
		progress.put("errors", errors);
		for (int i = 0; i < customerList.size(); i++) {
			CCustomer customer = customerList.get(i);
			// This is the row number shown to the user: with beginRowNum 1, the first item (i 0)
			// is reported as row 2.
			int rowNum = beginRowNum + i + 1;
			// Blank names are caught here with their own message; all other rules are left to
			// createCustomer.
			if (StringUtils.isBlank(customer.getCustomerName())) {
				errors.add("第" + rowNum + "行：公司名称不能为空");
			} else {
				try {
					createCustomer(user, customer);
					success++;
				} catch (ServiceException e) {
					// Only a ServiceException is recorded and the loop continues. Any other
					// exception ends the import before finished is set.
					errors.add("第" + rowNum + "行：" + e.getMessage());
				}
			}
			// current and success are refreshed after every row, so a reader of the map sees
			// running counts.
			progress.put("current", i + 1);
			progress.put("success", success);
		}
		progress.put("finished", true);
	}
}
