/*
 * Manages sales opportunities: visibility-filtered lists and lookups, creation tied to a team
 * customer and its contacts, updates, soft deletes, charge transfer, participant sharing and task
 * completion. Visibility comes from visibleCondition keyed on charge_user_id, with participants
 * taken from c_opportunity_share, and getByUserAndId is the permission check that checkRight and
 * findTabNum build on. createOpportunity resolves the customer through findCustomer before
 * linkContacts, because contacts are matched within that customer. updateOpportunity nulls the
 * protected fields before a selective update so only the supplied columns change.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.QueryFilters;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CCustomer;
import com.belvinex.biz.crm.pojo.COpportunity;
import com.belvinex.biz.crm.service.IContactsService;
import com.belvinex.biz.crm.service.ICustomerService;
import com.belvinex.biz.crm.service.IOpportunityService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Service;

@Service("opportunityService")
public class OpportunityServiceImpl extends BaseServiceImpl<COpportunity> implements IOpportunityService {

	/** 用户参与的商机 */
	static final String SHARE_SQL = "SELECT opportunity_id FROM c_opportunity_share WHERE user_id = ?";

	@Resource
	private ICustomerService customerService;

	@Resource
	private IContactsService contactsService;

	public OpportunityServiceImpl() {
		// The primary key column is opportunity_id.
		super(COpportunity.class, "opportunity_id");
	}

	/**
	 * 用户可见的商机的条件
	 */
	private String visible(BUser user, List<Object> args) {
		// Fills args with the condition's bind values; callers append theirs afterwards so
		// placeholders and values stay in order.
		return visibleCondition(user, "charge_user_id", "opportunity_id", SHARE_SQL, args);
	}

	@Override
	public Pagination find(Pagination page, BUser user, QueryFilters queryFilters) {
		List<Object> args = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT * FROM c_opportunity WHERE " + visible(user, args));
		if (queryFilters != null) {
			// mine and share exclude each other; any other tab value, such as all, adds nothing
			// beyond visibility.
			if ("mine".equals(queryFilters.getTab())) {
				sql.append(" AND charge_user_id = ?");
				args.add(user.getUserId());
			} else if ("share".equals(queryFilters.getTab())) {
				sql.append(" AND opportunity_id IN (" + SHARE_SQL + ")");
				args.add(user.getUserId());
			}
			if (StringUtils.isNotBlank(queryFilters.getKeyword())) {
				sql.append(" AND project LIKE ?");
				// The keyword is trimmed and matched as a substring of project.
				args.add("%" + queryFilters.getKeyword().trim() + "%");
			}
			if (StringUtils.isNotBlank(queryFilters.getType())) {
				// The type filter is compared with the progress column.
				sql.append(" AND progress = ?");
				args.add(queryFilters.getType().trim());
			}
		}
		return findPage(page, sql + " ORDER BY create_time DESC", args.toArray());
	}

	@Override
	public List<COpportunity> findByCustomer(String customerId) {
		// Lists every undeleted opportunity of the customer, newest first, with no user filter.
		return query("SELECT * FROM c_opportunity WHERE customer_id = ? AND is_delete = FALSE ORDER BY create_time DESC", customerId);
	}

	@Override
	public List<COpportunity> findByContacts(BUser user, String contactsId) {
		List<Object> args = new ArrayList<Object>();
		// contacts_id holds a comma-separated list; wrapping both the column and the value in
		// commas matches whole ids only. With contacts_id "a1,b2" the column becomes ",a1,b2," and
		// id b2 gives "%,b2,%", which matches, while id "b" gives "%,b,%", which does not.
		String sql = "SELECT * FROM c_opportunity WHERE " + visible(user, args) + " AND CONCAT(',', contacts_id, ',') LIKE ? ORDER BY create_time DESC";
		args.add("%," + contactsId + ",%");
		return query(sql, args.toArray());
	}

	@Override
	public List<Integer> findTabNum(BUser user, String opportunityId) {
		// Counts are given only for an opportunity the user can see; otherwise three zeros are
		// returned in the same positions.
		COpportunity opportunity = getByUserAndId(user, opportunityId);
		if (opportunity == null) {
			return new ArrayList<Integer>(Arrays.asList(0, 0, 0));
		}
		List<Integer> nums = new ArrayList<Integer>();
		// The list holds, in order, the customer count (0 or 1), the contacts linked to the
		// opportunity, and the user's own unfinished tasks on it.
		nums.add(count("SELECT COUNT(*) FROM c_customer WHERE customer_id = ? AND is_delete = FALSE", opportunity.getCustomerId()));
		nums.add(contactsService.findByChance(opportunityId).size());
		nums.add(count("SELECT COUNT(*) FROM c_opportunity_task WHERE opportunity_id = ? AND user_id = ? AND is_finish = FALSE", opportunityId,
				user.getUserId()));
		return nums;
	}

	private int count(String sql, Object... args) {
		// Used only with COUNT(*) queries, which always return one row, so queryForObject always
		// has a value to return.
		return jdbcTemplate.queryForObject(sql, Integer.class, args);
	}

	@Override
	public COpportunity getByUserAndId(BUser user, String opportunityId) {
		List<Object> args = new ArrayList<Object>();
		String sql = "SELECT * FROM c_opportunity WHERE " + visible(user, args) + " AND opportunity_id = ?";
		args.add(opportunityId);
		// Callers treat a null result as "missing or not visible"; both cases look the same to
		// them.
		return findOne(sql, args.toArray());
	}

	@Override
	public COpportunity createOpportunity(BUser user, COpportunity opportunity) throws ServiceException {
		// Throws before anything is written when the customer is missing or not accessible.
		CCustomer customer = findCustomer(user, opportunity.getCustomerId(), opportunity.getCustomerName());
		// The id is cleared before addEntity, and the log line below reads the id back after the
		// insert.
		opportunity.setOpportunityId(null);
		opportunity.setProject(StringUtils.trim(opportunity.getProject()));
		opportunity.setCompanyId(user.getCompanyId());
		// Customer id and name come from the stored customer, not the input, and must be set
		// before linkContacts, which filters contacts by customer_id.
		opportunity.setCustomerId(customer.getCustomerId());
		opportunity.setCustomerName(customer.getCustomerName());
		linkContacts(user, opportunity);
		// The creator becomes the person in charge.
		opportunity.setChargeUserId(user.getUserId());
		opportunity.setChargeUserName(user.getName());
		opportunity.setIsDelete(false);
		opportunity.setCreateTime(new Date());
		opportunity.setUpdateTime(null);
		addEntity(opportunity);
		addOperateLog(user, "opportunity", opportunity.getOpportunityId(), "添加了商机【" + opportunity.getProject() + "】");
		return opportunity;
	}

	/**
	 * 团队中的客户，按编号或名称查找：没有时 CUSTOMER_NULL，用户没有其权限时 CUSTOMER_EXIST
	 */
	private CCustomer findCustomer(BUser user, String customerId, String customerName) throws ServiceException {
		List<CCustomer> list = new ArrayList<CCustomer>();
		// Id takes precedence over name; when both are blank the list stays empty and
		// CUSTOMER_NULL is thrown.
		if (StringUtils.isNotBlank(customerId)) {
			list = customers(user, "customer_id", customerId.trim());
		} else if (StringUtils.isNotBlank(customerName)) {
			list = customers(user, "customer_name", customerName.trim());
		}
		if (list.isEmpty()) {
			throw new ServiceException("CUSTOMER_NULL", "客户不存在");
		}
		// Several customers may share a name; the oldest one the user has rights on is used.
		for (CCustomer customer : list) {
			if (customerService.haveRight(user, customer.getCustomerId())) {
				return customer;
			}
		}
		// When none is accessible, the oldest match and its charge person are reported; a null
		// charge name prints as empty.
		throw new ServiceException("CUSTOMER_EXIST", "客户【" + list.get(0).getCustomerName() + "】已存在，负责人为"
				+ StringUtils.defaultString(list.get(0).getChargeUserName()));
	}

	/**
	 * 本团队未删除的客户，按列的值查找
	 */
	private List<CCustomer> customers(BUser user, String column, String value) {
		// column is concatenated into the SQL, so only the literal column names passed by
		// findCustomer belong here.
		return jdbcTemplate.query("SELECT * FROM c_customer WHERE company_id = ? AND is_delete = FALSE AND " + column + " = ? ORDER BY create_time",
				new BeanPropertyRowMapper<CCustomer>(CCustomer.class), user.getCompanyId(), value);
	}

	/**
	 * 联系人按编号（逗号分隔）或姓名在商机客户的联系人中查找；按姓名找不到时只保存姓名
	 */
	private void linkContacts(BUser user, COpportunity opportunity) {
		// Ids take precedence over the name when both are given.
		String name = StringUtils.trimToNull(opportunity.getContactsName());
		boolean byId = StringUtils.isNotBlank(opportunity.getContactsId());
		Map<String, String> found = new LinkedHashMap<String, String>();
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		if (byId) {
			List<String> ids = new ArrayList<String>();
			// Ids may be separated by commas or semicolons; blank parts are dropped and each id
			// trimmed.
			for (String id : StringUtils.split(opportunity.getContactsId(), ",;")) {
				if (StringUtils.isNotBlank(id)) {
					ids.add(id.trim());
				}
			}
			if (!ids.isEmpty()) {
				// Bind order matches the SQL: the ids for the IN list, then company id, then
				// customer id; marks(ids.size()) must yield exactly one placeholder per id.
				List<Object> args = new ArrayList<Object>(ids);
				args.add(user.getCompanyId());
				args.add(opportunity.getCustomerId());
				// Only undeleted contacts of this team and this customer come back, so unknown ids
				// are dropped without an error.
				rows = jdbcTemplate.queryForList("SELECT contacts_id, name FROM c_contacts WHERE contacts_id IN (" + marks(ids.size())
						+ ") AND company_id = ? AND customer_id = ? AND is_delete = FALSE ORDER BY create_time", args.toArray());
			}
		} else if (name != null) {
			// By name, only the oldest matching contact is linked.
			rows = jdbcTemplate.queryForList("SELECT contacts_id, name FROM c_contacts WHERE name = ? AND company_id = ? AND customer_id = ?"
					+ " AND is_delete = FALSE ORDER BY create_time LIMIT 1", name, user.getCompanyId(), opportunity.getCustomerId());
		}
		for (Map<String, Object> row : rows) {
			// The LinkedHashMap keeps create_time order and pairs each id with its name, so the
			// joined id and name lists line up position by position.
			found.put((String) row.get("contacts_id"), (String) row.get("name"));
		}
		if (found.isEmpty()) {
			opportunity.setContactsId(null);
			// When nothing matched, an id lookup clears both fields, while a name lookup keeps the
			// typed name as free text with no id.
			opportunity.setContactsName(byId ? null : name);
		} else {
			opportunity.setContactsId(StringUtils.join(found.keySet(), ","));
			opportunity.setContactsName(StringUtils.join(found.values(), ","));
		}
	}

	@Override
	public COpportunity updateOpportunity(BUser user, COpportunity opportunity) {
		// Missing and invisible opportunities both end in IllegalStateException rather than a
		// ServiceException.
		COpportunity existing = getByUserAndId(user, opportunity.getOpportunityId());
		if (existing == null) {
			throw new IllegalStateException("您无权修改该商机");
		}
		if (opportunity.getProject() != null) {
			opportunity.setProject(opportunity.getProject().trim());
		}
		// Contacts are relinked only when the caller sent either field, matched against the stored
		// customer.
		if (opportunity.getContactsId() != null || opportunity.getContactsName() != null) {
			opportunity.setCustomerId(existing.getCustomerId());
			linkContacts(user, opportunity);
			// A null after linking becomes an empty string, so the selective update clears the
			// columns instead of leaving them.
			opportunity.setContactsId(StringUtils.defaultString(opportunity.getContactsId()));
			opportunity.setContactsName(StringUtils.defaultString(opportunity.getContactsName()));
		}
		// 客户、负责人、团队和创建信息不在这里修改
		opportunity.setCompanyId(null);
		// Cleared only after linkContacts, which needed the customer id.
		opportunity.setCustomerId(null);
		opportunity.setCustomerName(null);
		opportunity.setChargeUserId(null);
		opportunity.setChargeUserName(null);
		opportunity.setCreateTime(null);
		opportunity.setIsDelete(null);
		opportunity.setUpdateTime(new Date());
		updateEntitySelective(opportunity);
		// Re-read so the log and the return value show the full stored row, not the partial input.
		COpportunity updated = getEntityById(opportunity.getOpportunityId());
		addOperateLog(user, "opportunity", updated.getOpportunityId(), "修改了商机【" + updated.getProject() + "】");
		return updated;
	}

	/**
	 * 每个商机都要有权限，否则抛出 NoRight
	 */
	private void checkRight(BUser user, String[] ids, String message) throws ServiceException {
		// Stops at the first id without rights; callers run this before any write, so a failure
		// changes nothing.
		for (String id : ids) {
			if (getByUserAndId(user, id) == null) {
				throw new ServiceException("NoRight", message);
			}
		}
	}

	@Override
	public void deleteOpportunity(BUser user, String[] ids) throws ServiceException {
		checkRight(user, ids, "您无权删除该商机");
		for (String id : ids) {
			// Soft delete with a fresh update time; each id gets its own statement and log entry.
			jdbcTemplate.update("UPDATE c_opportunity SET is_delete = TRUE, update_time = ? WHERE opportunity_id = ?", new Date(), id);
			addOperateLog(user, "opportunity", id, "删除了商机【" + getEntityById(id).getProject() + "】");
		}
	}

	@Override
	public void changeCharge(BUser user, String toUserId, String[] ids) throws ServiceException {
		// A null name means the target is not a member of the caller's team; this is checked
		// before the rights on each opportunity.
		String toUserName = teamMemberName(user, toUserId);
		if (toUserName == null) {
			throw new ServiceException("NoRight", "只能转移给本团队的成员");
		}
		checkRight(user, ids, "您无权转移该商机");
		for (String id : ids) {
			// The charge name is stored next to the id, so both columns change together; no
			// operate log entry is written for transfers.
			jdbcTemplate.update("UPDATE c_opportunity SET charge_user_id = ?, charge_user_name = ?, update_time = ? WHERE opportunity_id = ?",
					toUserId, toUserName, new Date(), id);
		}
	}

	@Override
	public void addShareEmployee(BUser user, String[] opportunityIds, String[] userIds) throws ServiceException {
		checkRight(user, opportunityIds, "您无权修改该商机的参与成员");
		// All user ids are validated before any insert, so one bad id leaves the share table
		// unchanged.
		for (String userId : userIds) {
			if (teamMemberName(user, userId) == null) {
				throw new ServiceException("NoRight", "只能添加本团队的成员");
			}
		}
		for (String opportunityId : opportunityIds) {
			for (String userId : userIds) {
				// Each opportunity is crossed with each user, and existing pairs are skipped, so
				// repeating the call adds no duplicate rows.
				if (count("SELECT COUNT(*) FROM c_opportunity_share WHERE opportunity_id = ? AND user_id = ?", opportunityId, userId) == 0) {
					jdbcTemplate.update("INSERT INTO c_opportunity_share (id, opportunity_id, user_id) VALUES (?, ?, ?)", newId(), opportunityId, userId);
				}
			}
		}
	}

	@Override
	public void deleteShareEmployee(BUser user, String[] opportunityIds, String[] userIds) throws ServiceException {
		checkRight(user, opportunityIds, "您无权修改该商机的参与成员");
		for (String opportunityId : opportunityIds) {
			for (String userId : userIds) {
				// A pair that does not exist simply affects no rows.
				jdbcTemplate.update("DELETE FROM c_opportunity_share WHERE opportunity_id = ? AND user_id = ?", opportunityId, userId);
			}
		}
	}

	@Override
	public void finishTask(BUser user, String taskId) {
		// The user_id match means only the task's own user can finish it; other task ids change
		// nothing and raise no error.
		jdbcTemplate.update("UPDATE c_opportunity_task SET is_finish = TRUE, finish_time = ? WHERE task_id = ? AND user_id = ?", new Date(), taskId,
				user.getUserId());
	}

	@Override
	public void unfinishTask(BUser user, String taskId) {
		// Clears finish_time so the task counts as open again.
		jdbcTemplate.update("UPDATE c_opportunity_task SET is_finish = FALSE, finish_time = NULL WHERE task_id = ? AND user_id = ?", taskId,
				user.getUserId());
	}

	@Override
	public Pagination findAllOpportunityByName(BUser user, Pagination page, String keyword) {
		List<Object> args = new ArrayList<Object>();
		String sql = "SELECT * FROM c_opportunity WHERE " + visible(user, args);
		// A blank keyword lists all visible opportunities.
		if (StringUtils.isNotBlank(keyword)) {
			sql += " AND project LIKE ?";
			args.add("%" + keyword.trim() + "%");
		}
		return findPage(page, sql + " ORDER BY create_time DESC", args.toArray());
	}
}
