/*
 * Manages after-sales service records: listing what a user may see, counting detail tabs, keeping
 * share members, moving ownership, and creating, editing and soft-deleting records. Visibility
 * comes from the inherited visibleCondition, given the owner column, the id column and SHARE_SQL.
 * getByUserAndId applies that condition to one id and is the right check before every write. Batch
 * writes check all ids before changing anything, and each create, edit or delete adds an operation
 * log entry.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.QueryFilters;
import com.belvinex.biz.crm.model.TotalCount;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CCustomer;
import com.belvinex.biz.crm.pojo.CService;
import com.belvinex.biz.crm.pojo.CServiceShare;
import com.belvinex.biz.crm.service.ICustomerService;
import com.belvinex.biz.crm.service.IServiceService;
import com.belvinex.biz.crm.service.IUserService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Service;

@Service("serviceService")
public class ServiceServiceImpl extends BaseServiceImpl<CService> implements IServiceService {

	/** 用户参与的售后 */
	static final String SHARE_SQL = "SELECT service_id FROM c_service_share WHERE user_id = ?";

	@Resource
	private ICustomerService customerService;

	@Resource
	private IUserService userService;

	public ServiceServiceImpl() {
		super(CService.class, "service_id");
	}

	/**
	 * 用户可见的售后的条件
	 */
	private String visible(BUser user, List<Object> args) {
		// The result must lead the WHERE clause: any arguments visibleCondition puts into args
		// have to precede those added afterwards, since its SQL comes first.
		return visibleCondition(user, "charge_user_id", "service_id", SHARE_SQL, args);
	}

	@Override
	public Pagination find(Pagination page, BUser user, QueryFilters queryFilters) {
		List<Object> args = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT * FROM c_service WHERE " + visible(user, args));
		if (queryFilters != null) {
			// Tab 'mine' narrows to records the user owns and 'share' to records shared with the
			// user; any other tab keeps only the visibility condition.
			if ("mine".equals(queryFilters.getTab())) {
				sql.append(" AND charge_user_id = ?");
				args.add(user.getUserId());
			} else if ("share".equals(queryFilters.getTab())) {
				sql.append(" AND service_id IN (" + SHARE_SQL + ")");
				args.add(user.getUserId());
			}
			if (StringUtils.isNotBlank(queryFilters.getKeyword())) {
				sql.append(" AND title LIKE ?");
				// The trimmed keyword is matched anywhere in the title, so '  pump ' becomes
				// %pump%.
				args.add("%" + queryFilters.getKeyword().trim() + "%");
			}
			if (StringUtils.isNotBlank(queryFilters.getType())) {
				sql.append(" AND status = ?");
				args.add(queryFilters.getType().trim());
			}
		}
		// A null queryFilters leaves only the visibility condition; results come newest first.
		return findPage(page, sql + " ORDER BY create_time DESC", args.toArray());
	}

	/**
	 * 用户可见的售后，没有或无权查看时为null
	 */
	private CService getByUserAndId(BUser user, String serviceId) {
		List<Object> args = new ArrayList<Object>();
		String sql = "SELECT * FROM c_service WHERE " + visible(user, args) + " AND service_id = ?";
		// The id is added last because its placeholder follows the visibility condition.
		args.add(serviceId);
		return findOne(sql, args.toArray());
	}

	@Override
	public boolean haveLookRight(String userId, String serviceId) throws ServiceException {
		// A missing or deleted user throws errorUser rather than returning false.
		return getByUserAndId(getUser(userId), serviceId) != null;
	}

	/**
	 * 未删除的用户，没有时抛出 errorUser
	 */
	private BUser getUser(String userId) throws ServiceException {
		// A null id skips the lookup, and a null isDelete counts as not deleted.
		BUser user = userId == null ? null : userService.getById(userId);
		if (user == null || Boolean.TRUE.equals(user.getIsDelete())) {
			throw new ServiceException("errorUser", "用户不存在");
		}
		return user;
	}

	@Override
	public List<CService> findByCustomer(String customerId) {
		return query("SELECT * FROM c_service WHERE customer_id = ? AND is_delete = FALSE ORDER BY create_time DESC", customerId);
	}

	@Override
	public List<TotalCount> findTabNum(String userId, String serviceId) {
		List<TotalCount> list = new ArrayList<TotalCount>();
		CService service;
		try {
			// User errors are swallowed, so an unknown user gets an empty list, just like a record
			// the user can't see.
			service = getByUserAndId(getUser(userId), serviceId);
		} catch (ServiceException e) {
			service = null;
		}
		if (service == null) {
			return list;
		}
		// Three counts are added in fixed order: the linked customer (0 or 1, matched by id), the
		// caller's unfinished tasks on this record, and all of its share members.
		list.add(totalCount("customer", count("SELECT COUNT(*) FROM c_customer WHERE customer_id = ? AND is_delete = FALSE", service.getCustomerId())));
		list.add(totalCount("task", count("SELECT COUNT(*) FROM c_service_task WHERE service_id = ? AND task_user_id = ? AND is_finish = FALSE",
				serviceId, userId)));
		list.add(totalCount("share", count("SELECT COUNT(*) FROM c_service_share WHERE service_id = ?", serviceId)));
		return list;
	}

	private static TotalCount totalCount(String type, int num) {
		TotalCount totalCount = new TotalCount();
		totalCount.setType(type);
		totalCount.setNum(num);
		totalCount.setTarget(-1);
		return totalCount;
	}

	private int count(String sql, Object... args) {
		return jdbcTemplate.queryForObject(sql, Integer.class, args);
	}

	@Override
	public List<CServiceShare> findShareEmployee(String serviceId) {
		// The LEFT JOIN keeps share rows whose user is not in b_user; their user_name is then
		// null.
		return jdbcTemplate.query("SELECT s.id, s.service_id, s.user_id, u.name AS user_name FROM c_service_share s"
				+ " LEFT JOIN b_user u ON u.user_id = s.user_id WHERE s.service_id = ? ORDER BY u.name",
				new BeanPropertyRowMapper<CServiceShare>(CServiceShare.class), serviceId);
	}

	/**
	 * 每个售后都要有权限，否则抛出 noRight
	 */
	private void checkRight(BUser user, String[] ids, String message) throws ServiceException {
		// The first id the user can't see aborts the whole batch with noRight.
		for (String id : ids) {
			if (getByUserAndId(user, id) == null) {
				throw new ServiceException("noRight", message);
			}
		}
	}

	@Override
	public void addShareEmployee(String[] serviceIds, String[] userIds, BUser user) throws ServiceException {
		checkRight(user, serviceIds, "您无权修改该售后的参与成员");
		for (String userId : userIds) {
			// A null name marks a user outside the caller's team; all users are checked before any
			// insert.
			if (teamMemberName(user, userId) == null) {
				throw new ServiceException("noRight", "只能添加本团队的成员");
			}
		}
		for (String serviceId : serviceIds) {
			for (String userId : userIds) {
				// Existing pairs are skipped, so repeating a call adds nothing; for example, 2
				// records × 3 users try at most 6 inserts.
				if (count("SELECT COUNT(*) FROM c_service_share WHERE service_id = ? AND user_id = ?", serviceId, userId) == 0) {
					jdbcTemplate.update("INSERT INTO c_service_share (id, service_id, user_id) VALUES (?, ?, ?)", newId(), serviceId, userId);
				}
			}
		}
	}

	@Override
	public void deleteShareEmployee(String[] serviceIds, String[] userIds, BUser user) throws ServiceException {
		checkRight(user, serviceIds, "您无权修改该售后的参与成员");
		for (String serviceId : serviceIds) {
			for (String userId : userIds) {
				// Pairs that don't exist delete zero rows without error; user ids aren't checked
				// against the team here.
				jdbcTemplate.update("DELETE FROM c_service_share WHERE service_id = ? AND user_id = ?", serviceId, userId);
			}
		}
	}

	@Override
	public void changeCharge(String[] serviceIds, String toUserId, BUser user) throws ServiceException {
		// The target user is checked before the rights check, and the target's name is written
		// into charge_user_name along with the id.
		String toUserName = teamMemberName(user, toUserId);
		if (toUserName == null) {
			throw new ServiceException("errorUser", "只能转移给本团队的成员");
		}
		checkRight(user, serviceIds, "您无权转移该售后");
		for (String id : serviceIds) {
			jdbcTemplate.update("UPDATE c_service SET charge_user_id = ?, charge_user_name = ?, update_time = ? WHERE service_id = ?",
					toUserId, toUserName, new Date(), id);
		}
	}

	@Override
	public CService createSevice(BUser user, CService service) throws ServiceException {
		// The customer is resolved first, so a failed lookup throws before anything is stored.
		CCustomer customer = findCustomer(user, service.getCustomerId(), service.getCustomerName());
		// The id is cleared so addEntity stores a new record; the customer id and name come from
		// the row found, not from the input, and ownership goes to the caller.
		service.setServiceId(null);
		service.setTitle(StringUtils.trim(service.getTitle()));
		service.setCompanyId(user.getCompanyId());
		service.setCustomerId(customer.getCustomerId());
		service.setCustomerName(customer.getCustomerName());
		service.setChargeUserId(user.getUserId());
		service.setChargeUserName(user.getName());
		service.setIsDelete(false);
		service.setCreateTime(new Date());
		service.setUpdateTime(null);
		addEntity(service);
		addOperateLog(user, "service", service.getServiceId(), "添加了售后【" + service.getTitle() + "】");
		return service;
	}

	/**
	 * 团队中的客户，按编号或名称查找：没有时 CUSTOMER_NULL，用户没有其权限时 CUSTOMER_EXIST
	 */
	private CCustomer findCustomer(BUser user, String customerId, String customerName) throws ServiceException {
		List<CCustomer> list = new ArrayList<CCustomer>();
		// An id takes precedence over a name; with neither, the list stays empty and CUSTOMER_NULL
		// is thrown.
		if (StringUtils.isNotBlank(customerId)) {
			list = customers(user, "customer_id", customerId.trim());
		} else if (StringUtils.isNotBlank(customerName)) {
			list = customers(user, "customer_name", customerName.trim());
		}
		if (list.isEmpty()) {
			throw new ServiceException("CUSTOMER_NULL", "客户不存在");
		}
		// Matches come oldest first, and the first one the user has rights on wins; if there is
		// none, the error names the oldest match and its owner, or an empty string when the owner
		// name is null.
		for (CCustomer customer : list) {
			if (customerService.haveRight(user, customer.getCustomerId())) {
				return customer;
			}
		}
		throw new ServiceException("CUSTOMER_EXIST", "客户【" + list.get(0).getCustomerName() + "】已存在，负责人为"
				+ StringUtils.defaultString(list.get(0).getChargeUserName()));
	}

	/**
	 * 本团队未删除的客户，按列的值查找
	 */
	private List<CCustomer> customers(BUser user, String column, String value) {
		// column is concatenated into the SQL; the only callers pass customer_id or customer_name.
		return jdbcTemplate.query("SELECT * FROM c_customer WHERE company_id = ? AND is_delete = FALSE AND " + column + " = ? ORDER BY create_time",
				new BeanPropertyRowMapper<CCustomer>(CCustomer.class), user.getCompanyId(), value);
	}

	@Override
	public CService update(BUser user, CService service) {
		if (getByUserAndId(user, service.getServiceId()) == null) {
			// Here a missing right throws IllegalStateException, not ServiceException.
			throw new IllegalStateException("您无权修改该售后");
		}
		if (service.getTitle() != null) {
			service.setTitle(service.getTitle().trim());
		}
		// 客户、负责人、团队和创建信息不在这里修改
		service.setCompanyId(null);
		service.setCustomerId(null);
		service.setCustomerName(null);
		service.setChargeUserId(null);
		service.setChargeUserName(null);
		service.setCreateTime(null);
		service.setIsDelete(null);
		service.setUpdateTime(new Date());
		updateEntitySelective(service);
		// The record is reloaded after the update so the result and the log carry the stored row
		// rather than the partial input.
		CService updated = getEntityById(service.getServiceId());
		addOperateLog(user, "service", updated.getServiceId(), "修改了售后【" + updated.getTitle() + "】");
		return updated;
	}

	@Override
	public void deleteService(BUser user, String[] ids) throws ServiceException {
		for (String id : ids) {
			// All ids are checked before any is deleted, so one failing id leaves every record
			// untouched.
			if (getByUserAndId(user, id) == null) {
				CService service = getEntityById(id);
				boolean sameTeam = service != null && user.getCompanyId().equals(service.getCompanyId());
				// The message shows the record's title only when it belongs to the caller's
				// company; otherwise it uses a generic wording.
				throw new ServiceException("NoRight", sameTeam ? StringUtils.defaultString(service.getTitle()) : "该售后");
			}
		}
		for (String id : ids) {
			// This is a soft delete: the row stays, with is_delete set and a fresh update_time.
			jdbcTemplate.update("UPDATE c_service SET is_delete = TRUE, update_time = ? WHERE service_id = ?", new Date(), id);
			addOperateLog(user, "service", id, "删除了售后【" + getEntityById(id).getTitle() + "】");
		}
	}

	@Override
	public Pagination findAllServiceByName(BUser user, Pagination page, String keyword) {
		List<Object> args = new ArrayList<Object>();
		String sql = "SELECT * FROM c_service WHERE " + visible(user, args);
		// Without a keyword, every visible record matches, newest first.
		if (StringUtils.isNotBlank(keyword)) {
			sql += " AND title LIKE ?";
			args.add("%" + keyword.trim() + "%");
		}
		return findPage(page, sql + " ORDER BY create_time DESC", args.toArray());
	}
}
