/*
 * Records pushes, each offering a crawled company to the person in charge of a customer, and lets
 * administrators browse customers together with their latest push. newPush assembles a push from a
 * customer and an optional crawl result, setPushUser stamps it with the pushing admin, and save
 * persists it. System pushes come from recommOneCustomer; personal ones come from pushCustomer and
 * pushSelected. The reader side marks a push as read, useful or not cared about.
 * findSystemCustomer filters SYSTEM_CUSTOMER_SQL through systemCustomerSql, dateRange and
 * parseDay, which keep the bind values in args in placeholder order.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.CrawleResultVO;
import com.belvinex.biz.crm.model.CustomerVsPush;
import com.belvinex.biz.crm.pojo.AdminUser;
import com.belvinex.biz.crm.pojo.CCrawleResult;
import com.belvinex.biz.crm.pojo.CCustomer;
import com.belvinex.biz.crm.pojo.CCustomerPush;
import com.belvinex.biz.crm.service.ICrawleResultService;
import com.belvinex.biz.crm.service.ICustomerPushService;
import com.belvinex.biz.crm.service.ICustomerService;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Service;

@Service("customerPushService")
public class CustomerPushServiceImpl extends BaseServiceImpl<CCustomerPush> implements ICustomerPushService {

	/** 系统中的客户及其最近一次推送、负责人的团队和微信 */
	private static final String SYSTEM_CUSTOMER_SQL = "SELECT c.customer_id, c.customer_name, c.address, c.phone, c.charge_user_name,"
			+ " u.company_name, c.create_time, c.create_type, p.push_id, p.push_time, p.is_get,"
			+ " (SELECT MAX(w.open_id) FROM w_user w WHERE w.bind_user_id = u.user_id) AS user_open_id"
			+ " FROM c_customer c LEFT JOIN b_user u ON u.user_id = c.charge_user_id"
			+ " LEFT JOIN c_customer_push p ON p.push_id = (SELECT p2.push_id FROM c_customer_push p2 WHERE p2.for_customer_id = c.customer_id"
			+ " ORDER BY p2.push_time DESC LIMIT 1)"
			+ " WHERE c.is_delete = FALSE";

	@Resource
	private ICustomerService customerService;

	@Resource
	private ICrawleResultService crawleResultService;

	public CustomerPushServiceImpl() {
		super(CCustomerPush.class, "push_id");
	}

	@Override
	public CCustomerPush updateReadThenGet(String pushId) {
		// The is_get condition means only the first read records get_time; later calls leave it
		// alone and just reload the push.
		jdbcTemplate.update("UPDATE c_customer_push SET is_get = TRUE, get_time = ? WHERE push_id = ? AND (is_get IS NULL OR is_get = FALSE)",
				new Timestamp(System.currentTimeMillis()), pushId);
		return getEntityById(pushId);
	}

	@Override
	public void updateUsefull(String pushId) {
		jdbcTemplate.update("UPDATE c_customer_push SET is_usefull = TRUE WHERE push_id = ?", pushId);
	}

	@Override
	public void notCare(String pushId) {
		jdbcTemplate.update("UPDATE c_customer_push SET is_careless = TRUE WHERE push_id = ?", pushId);
	}

	@Override
	public void saveReason(String pushId, String reason) {
		jdbcTemplate.update("UPDATE c_customer_push SET reason = ? WHERE push_id = ?", reason, pushId);
	}

	@Override
	public CCustomerPush recommOneCustomer(CCustomer customer) {
		// A customer without a person in charge is skipped, because that person is the push's
		// recipient.
		if (customer == null || Boolean.TRUE.equals(customer.getIsDelete()) || StringUtils.isEmpty(customer.getChargeUserId())) {
			return null;
		}
		// Results arrive ordered by sort_no without deleted rows, so the first one lacking a push
		// is recommended; null comes back when all are pushed or none exist.
		for (CrawleResultVO vo : crawleResultService.findByForCustomerId(customer.getCustomerId())) {
			if (!Boolean.TRUE.equals(vo.getIsPush())) {
				// The VO is reloaded as an entity because newPush takes a CCrawleResult.
				CCustomerPush push = newPush(customer, crawleResultService.getEntityById(vo.getResultId()));
				push.setPushType("SYSTEM");
				return save(push);
			}
		}
		return null;
	}

	@Override
	public List<CrawleResultVO> findLikeResult(String id) {
		CCustomerPush push = getEntityById(id);
		// id may be a push id or a customer id: when no push has that id, it is used directly as
		// the customer id.
		return crawleResultService.findByForCustomerId(push == null ? id : push.getForCustomerId());
	}

	@Override
	public CCustomerPush getSelectedPush(AdminUser user, String pushId, String selectedId) {
		// Builds a push for preview without saving it; an empty selectedId or an unknown result
		// gives null.
		CCrawleResult result = StringUtils.isEmpty(selectedId) ? null : crawleResultService.getEntityById(selectedId);
		if (result == null) {
			return null;
		}
		if (StringUtils.isNotEmpty(pushId)) {
			CCustomerPush push = getEntityById(pushId);
			// When a pushId is given, the selected result must belong to the same customer as that
			// push, otherwise null is returned.
			if (push == null || !result.getForCustomerId().equals(push.getForCustomerId())) {
				return null;
			}
		}
		CCustomer customer = customerService.getEntityById(result.getForCustomerId());
		if (customer == null || Boolean.TRUE.equals(customer.getIsDelete())) {
			return null;
		}
		CCustomerPush push = newPush(customer, result);
		push.setPushType("PERSON");
		setPushUser(push, user);
		return push;
	}

	@Override
	public Pagination findSystemCustomer(Map<String, Object> param, Pagination page) {
		List<Object> args = new ArrayList<Object>();
		String sql = systemCustomerSql(param, args);
		return findPage(page, CustomerVsPush.class, sql, args.toArray());
	}

	@Override
	public List<CustomerVsPush> findSystemCustomer(Map<String, Object> param) {
		List<Object> args = new ArrayList<Object>();
		String sql = systemCustomerSql(param, args);
		return jdbcTemplate.query(sql, new BeanPropertyRowMapper<CustomerVsPush>(CustomerVsPush.class), args.toArray());
	}

	@Override
	public CCustomerPush pushCustomer(AdminUser user, CCustomerPush customerPush) {
		if (customerPush == null || StringUtils.isEmpty(customerPush.getForCustomerId())) {
			return null;
		}
		CCustomer customer = customerService.getEntityById(customerPush.getForCustomerId());
		if (customer == null || Boolean.TRUE.equals(customer.getIsDelete()) || StringUtils.isEmpty(customer.getChargeUserId())) {
			return null;
		}
		// A result that belongs to another customer is dropped, so none of its fields are copied
		// into this push.
		CCrawleResult result = StringUtils.isEmpty(customerPush.getResultId()) ? null : crawleResultService.getEntityById(customerPush.getResultId());
		if (result != null && !customer.getCustomerId().equals(result.getForCustomerId())) {
			result = null;
		}
		CCustomerPush push = newPush(customer, result);
		// Each field sent by the caller overrides the value copied from the result, and empty ones
		// keep the result's value: a caller phone with no caller address keeps the result's
		// address.
		push.setCustomerName(StringUtils.defaultIfEmpty(customerPush.getCustomerName(), push.getCustomerName()));
		push.setContactsName(StringUtils.defaultIfEmpty(customerPush.getContactsName(), push.getContactsName()));
		push.setPhone(StringUtils.defaultIfEmpty(customerPush.getPhone(), push.getPhone()));
		push.setAddress(StringUtils.defaultIfEmpty(customerPush.getAddress(), push.getAddress()));
		push.setIndustry(StringUtils.defaultIfEmpty(customerPush.getIndustry(), push.getIndustry()));
		// Without a company name from either source, nothing is saved.
		if (StringUtils.isEmpty(push.getCustomerName())) {
			return null;
		}
		push.setPushType("PERSON");
		setPushUser(push, user);
		return save(push);
	}

	@Override
	public CCustomerPush pushSelected(AdminUser user, String resultId) {
		CCustomerPush push = getSelectedPush(user, null, resultId);
		// getSelectedPush does not check for a recipient, so a customer with no person in charge
		// is turned away here before saving.
		if (push == null || StringUtils.isEmpty(push.getForUserId())) {
			return null;
		}
		return save(push);
	}

	/**
	 * 推送给客户的负责人，内容取自抓取结果（可为null）
	 */
	private CCustomerPush newPush(CCustomer customer, CCrawleResult result) {
		CCustomerPush push = new CCustomerPush();
		push.setCompanyId(customer.getCompanyId());
		// The recipient is the customer's person in charge; the result fields stay unset when
		// result is null.
		push.setForUserId(customer.getChargeUserId());
		push.setForUserName(customer.getChargeUserName());
		push.setForCustomerId(customer.getCustomerId());
		push.setForCustomerName(customer.getCustomerName());
		if (result != null) {
			push.setResultId(result.getResultId());
			push.setCustomerName(result.getCustomerName());
			push.setContactsName(result.getContactsName());
			push.setPhone(result.getPhone());
			push.setAddress(result.getAddress());
			push.setIndustry(result.getIndustry());
		}
		return push;
	}

	private static void setPushUser(CCustomerPush push, AdminUser user) {
		if (user != null) {
			push.setPushUserId(user.getUserId());
			push.setPushUserName(user.getName());
		}
	}

	/**
	 * 保存推送，用户尚未查看
	 */
	private CCustomerPush save(CCustomerPush push) {
		// The id is cleared and the push is marked unread, so a saved push starts as new whatever
		// the caller set.
		push.setPushId(null);
		push.setPushTime(new Date());
		push.setIsGet(false);
		addEntity(push);
		return push;
	}

	private String systemCustomerSql(Map<String, Object> param, List<Object> args) {
		// Each filter appends its SQL and adds its value in the same step, so args follows
		// placeholder order; the base query joins only each customer's latest push by push_time
		// through a LIMIT 1 subquery, so the push filters test that push alone.
		StringBuilder sql = new StringBuilder(SYSTEM_CUSTOMER_SQL);
		if (param.get("createType") != null) {
			sql.append(" AND c.create_type = ?");
			args.add(param.get("createType"));
		}
		dateRange(sql, args, "c.create_time", param.get("startTime"), param.get("endTime"));
		dateRange(sql, args, "p.push_time", param.get("pushStartTime"), param.get("pushEndTime"));
		if (param.get("chargeUserName") != null) {
			sql.append(" AND c.charge_user_name LIKE ?");
			args.add("%" + param.get("chargeUserName") + "%");
		}
		if (param.get("companyName") != null) {
			sql.append(" AND u.company_name LIKE ?");
			args.add("%" + param.get("companyName") + "%");
		}
		// pushStatus 1 keeps customers with at least one push and 0 keeps those with none; any
		// other value adds no condition.
		if ("1".equals(param.get("pushStatus"))) {
			sql.append(" AND p.push_id IS NOT NULL");
		} else if ("0".equals(param.get("pushStatus"))) {
			sql.append(" AND p.push_id IS NULL");
		}
		// customer_id breaks ties between equal creation times, keeping the order stable across
		// pages.
		return sql.append(" ORDER BY c.create_time DESC, c.customer_id").toString();
	}

	/**
	 * 日期范围（yyyy-MM-dd，含结束日），格式不对的不作条件
	 */
	private static void dateRange(StringBuilder sql, List<Object> args, String column, Object start, Object end) {
		Date startDate = parseDay(start);
		if (startDate != null) {
			sql.append(" AND ").append(column).append(" >= ?");
			args.add(new Timestamp(startDate.getTime()));
		}
		Date endDate = parseDay(end);
		if (endDate != null) {
			sql.append(" AND ").append(column).append(" < ?");
			Calendar next = Calendar.getInstance();
			next.setTime(endDate);
			// The end bound is midnight of the following day, used with <, so the whole end day is
			// included.
			next.add(Calendar.DAY_OF_MONTH, 1);
			args.add(new Timestamp(next.getTimeInMillis()));
		}
	}

	private static Date parseDay(Object day) {
		// Only the first 10 characters are parsed, so a value with a time part after the date is
		// accepted; shorter strings give null and the filter is skipped.
		if (day == null || day.toString().trim().length() < 10) {
			return null;
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			format.setLenient(false);
			return format.parse(day.toString().trim().substring(0, 10));
		} catch (ParseException e) {
			return null;
		}
	}
}
