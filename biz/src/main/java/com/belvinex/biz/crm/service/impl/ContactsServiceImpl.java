/*
 * Manages a company's contacts in c_contacts: visibility-filtered lists and search, creation with
 * customer linking or creation, edit, soft deletion, charge transfer, participants in
 * c_contacts_share, tasks in c_contacts_task, and bulk import with progress. Visibility comes from
 * visibleCondition with charge_user_id as owner and SHARE_SQL as participant subquery; haveRight
 * counts visible rows among given ids, and checkRight, findTask, task writes and updates depend on
 * it. New contacts go through addContacts, which runs linkCustomer before setting owner fields and
 * inserting; importContacts feeds each valid row through the same path and writes progress into a
 * map from importProgressService.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.CustomerContacts;
import com.belvinex.biz.crm.model.QueryFilters;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CContacts;
import com.belvinex.biz.crm.pojo.CContactsShare;
import com.belvinex.biz.crm.pojo.CContactsTask;
import com.belvinex.biz.crm.pojo.CCustomer;
import com.belvinex.biz.crm.service.ICommunicationService;
import com.belvinex.biz.crm.service.IContactsService;
import com.belvinex.biz.crm.service.IContactsTagService;
import com.belvinex.biz.crm.service.ICustomerService;
import com.belvinex.biz.crm.service.IImportProgressService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("contactsService")
public class ContactsServiceImpl extends BaseServiceImpl<CContacts> implements IContactsService {

	/** 用户参与的联系人 */
	static final String SHARE_SQL = "SELECT contacts_id FROM c_contacts_share WHERE user_id = ?";

	/** 导入进度的模块名称 */
	private static final String MODULE_TYPE = "CONTACTS";

	/** 联系人及其客户的国家、省份、城市、地址，FROM 后接联系人的表或子查询 */
	private static final String CUS_CONTACTS_SQL = "SELECT c.*, cu.area AS customer_area, cu.province AS customer_province,"
			+ " cu.city AS customer_city, cu.address AS customer_address FROM ";

	@Resource
	private ICustomerService customerService;

	@Resource
	private ICommunicationService communicationService;

	@Resource
	private IContactsTagService contactsTagService;

	@Resource
	private IImportProgressService importProgressService;

	public ContactsServiceImpl() {
		super(CContacts.class, "contacts_id");
	}

	/**
	 * 用户可见的联系人的条件
	 */
	String visible(BUser user, List<Object> args) {
		return visibleCondition(user, "charge_user_id", "contacts_id", SHARE_SQL, args);
	}

	@Override
	public List<CContacts> findByCustomer(String customerId) {
		// No visibility check: every undeleted contact of the customer, oldest first.
		return query("SELECT * FROM c_contacts WHERE customer_id = ? AND is_delete = FALSE ORDER BY create_time", customerId);
	}

	@Override
	public List<CContacts> findByContactsIds(String[] contactsIds) {
		// One placeholder per id; the array is passed as the parameter list.
		return query("SELECT * FROM c_contacts WHERE contacts_id IN (" + marks(contactsIds.length) + ") AND is_delete = FALSE ORDER BY create_time",
				(Object[]) contactsIds);
	}

	/**
	 * 拜访报告的联系人编号以逗号分隔存放在 c_communication.contacts_id
	 */
	@Override
	public List<CContacts> findByComm(String commId) {
		// Comma wrapping matches whole ids in the report's list: contact "2" does not match a
		// report with contacts_id "12,5".
		return query("SELECT c.* FROM c_contacts c JOIN c_communication m ON CONCAT(',', m.contacts_id, ',') LIKE CONCAT('%,', c.contacts_id, ',%')"
				+ " WHERE m.id = ? AND c.is_delete = FALSE ORDER BY c.create_time", commId);
	}

	@Override
	public Pagination findByCustomerAndName(BUser user, String customerId, String name, Pagination page) {
		// A null name means no name filter; no visibility check either way.
		if (name == null) {
			return findPage(page, "SELECT * FROM c_contacts WHERE customer_id = ? AND is_delete = FALSE ORDER BY create_time", customerId);
		}
		return findPage(page, "SELECT * FROM c_contacts WHERE customer_id = ? AND is_delete = FALSE AND name LIKE ? ORDER BY create_time",
				customerId, "%" + name + "%");
	}

	@Override
	public Pagination findContactsForWechat(BUser user, Pagination page, String name) {
		// Same query as findAllContactsByName, mapped to CustomerContacts rows instead.
		return findPage(page, CustomerContacts.class, name, user);
	}

	@Override
	public Pagination findAllContactsByName(BUser user, Pagination page, String name) {
		return findPage(page, CContacts.class, name, user);
	}

	private <E> Pagination findPage(Pagination page, Class<E> rowClass, String name, BUser user) {
		List<Object> args = new ArrayList<Object>();
		// The visible condition's parameters are in args before the name pattern is added.
		String sql = "SELECT * FROM c_contacts WHERE " + visible(user, args) + " AND name LIKE ? ORDER BY create_time DESC";
		args.add("%" + name + "%");
		return findPage(page, rowClass, sql, args.toArray());
	}

	@Override
	public Map<String, Object> getReportFilter(BUser user) {
		Map<String, String> tabs = new LinkedHashMap<String, String>();
		tabs.put("all", "全部联系人");
		tabs.put("mine", "我负责的");
		tabs.put("share", "我参与的");
		Map<String, Object> condition = new HashMap<String, Object>();
		condition.put("tabs", tabs);
		// Tag choices for the filter come from the tag service.
		condition.put("tags", contactsTagService.findAllTag(user));
		return condition;
	}

	@Override
	public Pagination find(Pagination page, BUser user, QueryFilters filters) {
		List<Object> args = new ArrayList<Object>();
		// visible() is appended first so its parameters precede the tab and keyword ones.
		StringBuilder sql = new StringBuilder("SELECT * FROM c_contacts WHERE ").append(visible(user, args));
		if (filters != null) {
			if ("mine".equals(filters.getTab())) {
				sql.append(" AND charge_user_id = ?");
				args.add(user.getUserId());
			} else if ("share".equals(filters.getTab())) {
				sql.append(" AND contacts_id IN (").append(SHARE_SQL).append(")");
				args.add(user.getUserId());
			}
			if (StringUtils.isNotBlank(filters.getKeyword())) {
				String keyword = "%" + filters.getKeyword().trim() + "%";
				sql.append(" AND (name LIKE ? OR customer_name LIKE ? OR mobile LIKE ?)");
				// The same pattern is added three times, once per placeholder.
				args.addAll(Arrays.asList(keyword, keyword, keyword));
			}
			if (StringUtils.isNotBlank(filters.getTag())) {
				sql.append(" AND contacts_id IN (SELECT contacts_id FROM c_contacts_tag WHERE tag = ?)");
				args.add(filters.getTag());
			}
		}
		// contacts_id breaks create_time ties so paging order is stable.
		sql.append(" ORDER BY create_time DESC, contacts_id");
		return findPage(page, sql.toString(), args.toArray());
	}

	@Override
	public CustomerContacts getCusContacts(String contactsId) {
		// No visibility check; LEFT JOIN still returns a contact without a customer, with null
		// customer fields.
		List<CustomerContacts> list = jdbcTemplate.query(CUS_CONTACTS_SQL + "c_contacts c LEFT JOIN c_customer cu ON cu.customer_id = c.customer_id"
				+ " WHERE c.contacts_id = ? AND c.is_delete = FALSE", new BeanPropertyRowMapper<CustomerContacts>(CustomerContacts.class), contactsId);
		if (list.isEmpty()) {
			return null;
		}
		CustomerContacts contacts = list.get(0);
		contacts.setTags(StringUtils.join(contactsTagService.findContactsTag(contactsId), ","));
		return contacts;
	}

	@Override
	public List<CustomerContacts> findAllContacts(BUser user) {
		List<Object> args = new ArrayList<Object>();
		String sql = CUS_CONTACTS_SQL + "(SELECT * FROM c_contacts WHERE " + visible(user, args) + ") c"
				+ " LEFT JOIN c_customer cu ON cu.customer_id = c.customer_id ORDER BY c.create_time DESC, c.contacts_id";
		List<CustomerContacts> list = jdbcTemplate.query(sql, new BeanPropertyRowMapper<CustomerContacts>(CustomerContacts.class), args.toArray());

		// 标签：联系人编号 -> 逗号分隔的标签
		List<Object> tagArgs = new ArrayList<Object>();
		// The tag query calls visible() again with its own tagArgs list, because it runs as a
		// separate statement with its own parameters.
		String tagSql = "SELECT contacts_id, tag FROM c_contacts_tag WHERE contacts_id IN (SELECT contacts_id FROM c_contacts WHERE "
				+ visible(user, tagArgs) + ") ORDER BY create_time, tag";
		Map<String, String> tags = new HashMap<String, String>();
		for (Map<String, Object> row : jdbcTemplate.queryForList(tagSql, tagArgs.toArray())) {
			String id = (String) row.get("contacts_id");
			// Tags are joined in query order: rows (7, "vip") then (7, "lead") give contact 7 the
			// string "vip,lead".
			tags.put(id, tags.containsKey(id) ? tags.get(id) + "," + row.get("tag") : (String) row.get("tag"));
		}
		for (CustomerContacts contacts : list) {
			// Contacts without tags get null.
			contacts.setTags(tags.get(contacts.getContactsId()));
		}
		return list;
	}

	/**
	 * 商机的联系人编号以逗号分隔存放在 c_opportunity.contacts_id
	 */
	@Override
	public List<CContacts> findByChance(String opportunityId) {
		return query("SELECT c.* FROM c_contacts c JOIN c_opportunity o ON CONCAT(',', o.contacts_id, ',') LIKE CONCAT('%,', c.contacts_id, ',%')"
				+ " WHERE o.opportunity_id = ? AND c.is_delete = FALSE ORDER BY c.create_time", opportunityId);
	}

	@Override
	@Transactional(rollbackFor = ServiceException.class)
	public CContacts createContacts(BUser user, CContacts contacts) throws ServiceException {
		CContacts created = addContacts(user, contacts, null);
		addOperateLog(user, "contacts", created.getContactsId(), "添加了联系人【" + created.getName() + "】");
		return created;
	}

	/**
	 * 保存新联系人，address 为导入行（新建客户时取其国家、省份、城市、地址），可为null
	 */
	private CContacts addContacts(BUser user, CContacts contacts, CustomerContacts address) throws ServiceException {
		// Checked before linkCustomer, so a blank name never creates a customer.
		if (StringUtils.isBlank(contacts.getName())) {
			throw new ServiceException("NAME_NULL", "姓名不能为空");
		}
		linkCustomer(user, contacts, address);
		// Id and owner fields are always set here, so values for them in the input are replaced.
		contacts.setContactsId(null);
		contacts.setName(contacts.getName().trim());
		contacts.setCompanyId(user.getCompanyId());
		contacts.setChargeUserId(user.getUserId());
		contacts.setChargeUserName(user.getName());
		contacts.setCreateUserId(user.getUserId());
		contacts.setIsDelete(false);
		contacts.setCreateTime(new Date());
		addEntity(contacts);
		return contacts;
	}

	/**
	 * 按客户编号或名称关联客户：用户没有该客户的权限时 CUSTOMER_EXIST，没有客户时 CUSTOMER_NULL；
	 * 团队中没有该名称的客户时新建，当前用户为负责人
	 */
	private void linkCustomer(BUser user, CContacts contacts, CustomerContacts address) throws ServiceException {
		CCustomer customer;
		// A customer id wins over a name; a found but not permitted customer gives CUSTOMER_EXIST
		// with its owner.
		if (StringUtils.isNotBlank(contacts.getCustomerId())) {
			List<CCustomer> list = findCustomers(user, "customer_id", contacts.getCustomerId());
			if (list.isEmpty()) {
				throw new ServiceException("CUSTOMER_NULL", "客户不存在");
			}
			customer = list.get(0);
			if (!customerService.haveRight(user, customer.getCustomerId())) {
				throw new ServiceException("CUSTOMER_EXIST", "客户【" + customer.getCustomerName() + "】的负责人为" + ownerName(customer));
			}
		} else if (StringUtils.isNotBlank(contacts.getCustomerName())) {
			List<CCustomer> list = findCustomers(user, "customer_name", contacts.getCustomerName().trim());
			customer = null;
			// By name, the oldest customer the user has right to is used; if same-name customers
			// exist but none is permitted, CUSTOMER_EXIST names the oldest one's owner; if none
			// exist, a new one is created.
			for (CCustomer one : list) {
				if (customerService.haveRight(user, one.getCustomerId())) {
					customer = one;
					break;
				}
			}
			if (customer == null && !list.isEmpty()) {
				throw new ServiceException("CUSTOMER_EXIST", "客户【" + list.get(0).getCustomerName() + "】已存在，负责人为" + ownerName(list.get(0)));
			}
			if (customer == null) {
				customer = addCustomer(user, contacts.getCustomerName().trim(), contacts.getCreateType(), address);
			}
		} else {
			throw new ServiceException("CUSTOMER_NULL", "公司不能为空");
		}
		// The contact takes the stored customer name, not the raw form value.
		contacts.setCustomerId(customer.getCustomerId());
		contacts.setCustomerName(customer.getCustomerName());
	}

	/**
	 * 本团队未删除的客户，按列的值查找
	 */
	private List<CCustomer> findCustomers(BUser user, String column, String value) {
		// column is put into the SQL text; it is only called with "customer_id" or
		// "customer_name".
		return jdbcTemplate.query("SELECT * FROM c_customer WHERE company_id = ? AND is_delete = FALSE AND " + column + " = ? ORDER BY create_time",
				new BeanPropertyRowMapper<CCustomer>(CCustomer.class), user.getCompanyId(), value);
	}

	private String ownerName(CCustomer customer) {
		// Prefers the owner's current name in b_user, else the name stored on the customer, else
		// an empty string.
		List<String> names = jdbcTemplate.queryForList("SELECT name FROM b_user WHERE user_id = ?", String.class, customer.getChargeUserId());
		return names.isEmpty() ? StringUtils.defaultString(customer.getChargeUserName()) : names.get(0);
	}

	private CCustomer addCustomer(BUser user, String customerName, String createType, CustomerContacts address) {
		CCustomer customer = new CCustomer();
		// Only id and name are set on the returned object, the two fields linkCustomer reads.
		customer.setCustomerId(newId());
		customer.setCustomerName(customerName);
		// Without an import row the location columns are null; the current user is both creator
		// and owner.
		jdbcTemplate.update("INSERT INTO c_customer (customer_id, company_id, customer_name, area, province, city, address, create_type,"
				+ " charge_user_id, charge_user_name, is_delete, create_user_id, create_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, FALSE, ?, ?)",
				customer.getCustomerId(), user.getCompanyId(), customerName, address == null ? null : address.getCustomerArea(),
				address == null ? null : address.getCustomerProvince(), address == null ? null : address.getCustomerCity(),
				address == null ? null : address.getCustomerAddress(), createType, user.getUserId(), user.getName(), user.getUserId(), new Date());
		return customer;
	}

	@Override
	public CContacts updateContacts(BUser user, CContacts contacts) {
		// A null id fails haveRight, so the update is refused with an IllegalStateException.
		if (!haveRight(user, new String[] { contacts.getContactsId() })) {
			throw new IllegalStateException("你没有权限修改该联系人");
		}
		// 只修改联系人自己的资料，负责人、客户和团队不随表单修改
		CContacts update = new CContacts();
		update.setContactsId(contacts.getContactsId());
		update.setName(StringUtils.trim(contacts.getName()));
		update.setDepartment(contacts.getDepartment());
		update.setPosition(contacts.getPosition());
		update.setMobile(contacts.getMobile());
		update.setPhone(contacts.getPhone());
		update.setEmail(contacts.getEmail());
		update.setQq(contacts.getQq());
		update.setWechat(contacts.getWechat());
		update.setRemark(contacts.getRemark());
		update.setImage(contacts.getImage());
		update.setImportant(contacts.getImportant());
		updateEntitySelective(update);
		// Reloaded so the returned object and the log show the stored values.
		CContacts updated = getEntityById(contacts.getContactsId());
		addOperateLog(user, "contacts", updated.getContactsId(), "修改了联系人【" + updated.getName() + "】");
		return updated;
	}

	@Override
	public void deleteContacts(BUser user, String[] ids) throws ServiceException {
		// Every id must be visible, or nothing is deleted; then a single soft-delete statement.
		checkRight(user, ids, "你没有权限删除选中的联系人");
		jdbcTemplate.update("UPDATE c_contacts SET is_delete = TRUE WHERE contacts_id IN (" + marks(ids.length) + ")", (Object[]) ids);
		for (String id : ids) {
			addOperateLog(user, "contacts", id, "删除了联系人【" + getEntityById(id).getName() + "】");
		}
	}

	@Override
	public void changeCharge(BUser user, String toUserId, String[] ids) throws ServiceException {
		// The target user is checked before the contacts, so a team error is reported first.
		checkTeamUsers(user, new String[] { toUserId });
		checkRight(user, ids, "你没有权限转移选中的联系人");
		// checkTeamUsers has confirmed this user exists, so the single-row query finds a row.
		String toUserName = jdbcTemplate.queryForObject("SELECT name FROM b_user WHERE user_id = ?", String.class, toUserId);
		// New owner id and name come first, then the ids, matching the placeholder order.
		List<Object> args = new ArrayList<Object>(Arrays.asList(toUserId, toUserName));
		args.addAll(Arrays.asList(ids));
		jdbcTemplate.update("UPDATE c_contacts SET charge_user_id = ?, charge_user_name = ? WHERE contacts_id IN (" + marks(ids.length) + ")",
				args.toArray());
	}

	@Override
	public List<Integer> findTabNum(BUser user, String contactsId) {
		List<Integer> nums = new ArrayList<Integer>();
		// Five counts in order: reports, customer (0 or 1), opportunities, tasks, participants; a
		// missing or invisible contact gives five zeros.
		CContacts contacts = haveRight(user, new String[] { contactsId }) ? getEntityById(contactsId) : null;
		if (contacts == null) {
			nums.addAll(Arrays.asList(0, 0, 0, 0, 0));
			return nums;
		}
		nums.add(communicationService.findByContacts(user, contactsId).size());
		nums.add(StringUtils.isBlank(contacts.getCustomerId()) ? 0 : 1);
		// Opportunities in the company whose comma-separated contacts_id includes this whole id.
		nums.add(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM c_opportunity WHERE company_id = ? AND is_delete = FALSE"
				+ " AND CONCAT(',', contacts_id, ',') LIKE ?", Integer.class, user.getCompanyId(), "%," + contactsId + ",%"));
		nums.add(findTask(user, contactsId).size());
		nums.add(findContactsShareEmployee(user, contactsId).size());
		return nums;
	}

	@Override
	public List<CContactsTask> findTask(BUser user, String contactsId) {
		return findTask(user, contactsId, " ORDER BY task_time");
	}

	@Override
	public List<CContactsTask> findTopUnfinishTask(BUser user, String contactsId, Integer total) {
		// total fills the LIMIT placeholder.
		return findTask(user, contactsId, " AND is_finish = FALSE ORDER BY task_time LIMIT ?", total);
	}

	@Override
	public List<CContactsTask> findRecentTask(BUser user, String contactsId) {
		return findTask(user, contactsId, " AND is_finish = FALSE AND task_time >= ? ORDER BY task_time", today());
	}

	@Override
	public List<CContactsTask> findOverdueTask(BUser user, String contactsId) {
		return findTask(user, contactsId, " AND is_finish = FALSE AND task_time < ? ORDER BY task_time", today());
	}

	@Override
	public List<CContactsTask> findFinishedTask(BUser user, String contactsId) {
		return findTask(user, contactsId, " AND is_finish = TRUE ORDER BY task_time DESC");
	}

	/**
	 * 截至时间只到日：当天的任务不算逾期
	 */
	private static Date today() {
		// Truncated to midnight, so a task due earlier today counts as recent, not overdue.
		return DateUtils.truncate(new Date(), Calendar.DATE);
	}

	/**
	 * 联系人的任务，condition 接在联系人条件之后；用户无权查看联系人时为空
	 */
	private List<CContactsTask> findTask(BUser user, String contactsId, String condition, Object... conditionArgs) {
		if (!haveRight(user, new String[] { contactsId })) {
			return new ArrayList<CContactsTask>();
		}
		List<Object> args = new ArrayList<Object>();
		// contactsId fills the first placeholder; conditionArgs follow in the order condition uses
		// them.
		args.add(contactsId);
		args.addAll(Arrays.asList(conditionArgs));
		return jdbcTemplate.query("SELECT * FROM c_contacts_task WHERE contacts_id = ?" + condition,
				new BeanPropertyRowMapper<CContactsTask>(CContactsTask.class), args.toArray());
	}

	@Override
	public CContactsTask createTask(BUser user, CContactsTask task) {
		if (!haveRight(user, new String[] { task.getContactsId() })) {
			throw new IllegalStateException("你没有权限给该联系人创建任务");
		}
		// Id cleared, task starts unfinished, creator set from the user; insert fills
		// c_contacts_task keyed by task_id.
		task.setTaskId(null);
		task.setIsFinish(false);
		task.setUserId(user.getUserId());
		task.setUserName(user.getName());
		task.setCreateTime(new Date());
		insert(task, "c_contacts_task", "task_id");
		return task;
	}

	@Override
	public void finishTask(BUser user, String taskId) {
		setFinish(user, taskId, true);
	}

	@Override
	public void unfinishTask(BUser user, String taskId) {
		setFinish(user, taskId, false);
	}

	private void setFinish(BUser user, String taskId, boolean finish) {
		// The task's contact decides the right; an unknown task id is ignored without error.
		List<String> contactsIds = jdbcTemplate.queryForList("SELECT contacts_id FROM c_contacts_task WHERE task_id = ?", String.class, taskId);
		if (contactsIds.isEmpty()) {
			return;
		}
		if (!haveRight(user, new String[] { contactsIds.get(0) })) {
			throw new IllegalStateException("你没有权限修改该任务");
		}
		jdbcTemplate.update("UPDATE c_contacts_task SET is_finish = ? WHERE task_id = ?", finish, taskId);
	}

	@Override
	public void deleteTask(BUser user, String taskId) {
		// Only the task's creator can delete it; for anyone else no row matches and nothing
		// happens.
		jdbcTemplate.update("DELETE FROM c_contacts_task WHERE task_id = ? AND user_id = ?", taskId, user.getUserId());
	}

	@Override
	public List<CContactsShare> findContactsShareEmployee(BUser user, String contactsId) {
		if (!haveRight(user, new String[] { contactsId })) {
			return new ArrayList<CContactsShare>();
		}
		return jdbcTemplate.query("SELECT s.id, s.contacts_id, s.user_id, u.name AS user_name FROM c_contacts_share s"
				+ " LEFT JOIN b_user u ON u.user_id = s.user_id WHERE s.contacts_id = ? ORDER BY u.name",
				new BeanPropertyRowMapper<CContactsShare>(CContactsShare.class), contactsId);
	}

	@Override
	public void addShareEmployee(BUser user, String[] ids, String[] userIds) throws ServiceException {
		// Contacts are checked before users; repeated ids are collapsed and existing pairs
		// skipped, so repeated calls add no duplicate rows.
		checkRight(user, ids, "你没有权限修改选中联系人的参与成员");
		checkTeamUsers(user, userIds);
		for (String contactsId : new LinkedHashSet<String>(Arrays.asList(ids))) {
			for (String userId : new LinkedHashSet<String>(Arrays.asList(userIds))) {
				Integer count = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM c_contacts_share WHERE contacts_id = ? AND user_id = ?",
						Integer.class, contactsId, userId);
				if (count == 0) {
					jdbcTemplate.update("INSERT INTO c_contacts_share (id, contacts_id, user_id) VALUES (?, ?, ?)", newId(), contactsId, userId);
				}
			}
		}
	}

	@Override
	public void deleteShareEmployee(BUser user, String[] ids, String[] userIds) throws ServiceException {
		checkRight(user, ids, "你没有权限修改选中联系人的参与成员");
		// Contact ids then user ids, matching the two IN lists; every pair from both lists is
		// removed.
		List<Object> args = new ArrayList<Object>(Arrays.asList(ids));
		args.addAll(Arrays.asList(userIds));
		jdbcTemplate.update("DELETE FROM c_contacts_share WHERE contacts_id IN (" + marks(ids.length) + ") AND user_id IN (" + marks(userIds.length)
				+ ")", args.toArray());
	}

	@Override
	public void importContacts(List<CustomerContacts> contactsList, BUser user, int beginRowNum) {
		// The map from getProgress is written in place; errors is put in before the loop, so it
		// grows as rows fail.
		Map<String, Object> progress = importProgressService.getProgress(MODULE_TYPE, user.getUserId());
		List<String> errors = new ArrayList<String>();
		int success = 0;
		progress.put("total", contactsList.size());
		progress.put("errors", errors);
		try {
			for (int i = 0; i < contactsList.size(); i++) {
				CustomerContacts row = contactsList.get(i);
				// rowNum counts from beginRowNum: with beginRowNum 1 the first list item is
				// reported as row 2.
				int rowNum = beginRowNum + i + 1;
				// Name and company are checked here so such rows get a row-numbered message
				// without touching the database.
				if (StringUtils.isBlank(row.getName())) {
					errors.add("第" + rowNum + "行：姓名不能为空");
				} else if (StringUtils.isBlank(row.getCustomerName())) {
					errors.add("第" + rowNum + "行：公司不能为空");
				} else {
					try {
						importRow(user, row);
						success++;
					} catch (ServiceException e) {
						errors.add("第" + rowNum + "行：" + e.getMessage());
					} catch (DataAccessException e) {
						errors.add("第" + rowNum + "行：数据过长或格式不正确");
					}
				}
				// Updated after each row, whether it succeeded or failed.
				progress.put("current", i + 1);
				progress.put("success", success);
			}
		} finally {
			// finished is set even when an exception leaves the loop.
			progress.put("finished", true);
		}
	}

	/**
	 * 导入的一行保存为联系人（只取联系人的列），客户按名称关联或新建
	 */
	private void importRow(BUser user, CustomerContacts row) throws ServiceException {
		CContacts contacts = new CContacts();
		contacts.setName(row.getName());
		contacts.setCustomerName(row.getCustomerName());
		contacts.setDepartment(row.getDepartment());
		contacts.setPosition(row.getPosition());
		contacts.setMobile(row.getMobile());
		contacts.setPhone(row.getPhone());
		contacts.setEmail(row.getEmail());
		contacts.setWechat(row.getWechat());
		contacts.setQq(row.getQq());
		contacts.setRemark(row.getRemark());
		// "IMPORT" is passed on as create_type when linkCustomer creates a customer.
		contacts.setCreateType("IMPORT");
		// The row is passed as address so a new customer gets its country, province, city and
		// address.
		addContacts(user, contacts, row);
	}

	/**
	 * 用户能否查看和修改全部这些联系人
	 */
	private boolean haveRight(BUser user, String[] ids) {
		// Duplicates are collapsed before counting: ids [a, a, b] need 2 visible rows. An empty
		// array or a null id gives false.
		Set<String> distinct = new LinkedHashSet<String>(Arrays.asList(ids));
		if (distinct.isEmpty() || distinct.contains(null)) {
			return false;
		}
		List<Object> args = new ArrayList<Object>();
		// Visible-condition parameters come first, then the distinct ids.
		String sql = "SELECT COUNT(*) FROM c_contacts WHERE " + visible(user, args) + " AND contacts_id IN (" + marks(distinct.size()) + ")";
		args.addAll(distinct);
		// The Integer count is unboxed, so this compares numbers.
		return jdbcTemplate.queryForObject(sql, Integer.class, args.toArray()) == distinct.size();
	}

	private void checkRight(BUser user, String[] ids, String message) throws ServiceException {
		if (!haveRight(user, ids)) {
			throw new ServiceException("NoRight", message);
		}
	}

	/**
	 * 成员都是本团队未删除的成员，否则 NoRight
	 */
	private void checkTeamUsers(BUser user, String[] userIds) throws ServiceException {
		Set<String> distinct = new LinkedHashSet<String>(Arrays.asList(userIds));
		List<Object> args = new ArrayList<Object>();
		args.add(user.getCompanyId());
		args.addAll(distinct);
		// A null id forces a count of 0, which cannot equal the set's size, so the check fails.
		Integer count = distinct.contains(null) ? 0 : jdbcTemplate.queryForObject("SELECT COUNT(*) FROM b_user WHERE company_id = ? AND is_delete = FALSE"
				+ " AND user_id IN (" + marks(distinct.size()) + ")", Integer.class, args.toArray());
		if (count != distinct.size()) {
			throw new ServiceException("NoRight", "只能选择本团队的成员");
		}
	}
}
