/*
 * Builds a user's home dashboard data. It counts records the user created in each of several
 * modules during the current or previous week or month, and compares each count with the user's
 * target. It also pages through today's unfinished customer and contact tasks by time, and lists
 * the latest operation log entries the user may see. Time windows start at local midnight and are
 * half-open, running from the start inclusive to the end exclusive.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.OperateLog;
import com.belvinex.biz.crm.model.TotalCount;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IHomeService;
import com.belvinex.biz.crm.service.IUserService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service("homeService")
public class HomeServiceImpl extends BaseServiceImpl<OperateLog> implements IHomeService {

	/** 统计的模块：类型 → 表、创建人列 */
	private static final String[][] MODULES = { { "customer", "c_customer", "create_user_id" }, { "contacts", "c_contacts", "create_user_id" },
			{ "communication", "c_communication", "user_id" }, { "opportunity", "c_opportunity", "charge_user_id" },
			{ "service", "c_service", "charge_user_id" } };

	/**
	 * Supplies the user record, the department-manager check and the department members that limit
	 * which operation log entries are shown.
	 */
	@Resource
	private IUserService userService;

	public HomeServiceImpl() {
		super(OperateLog.class, "id");
	}

	/**
	 * interval is read by its suffix "Month" and its prefix "last". "lastMonth" means the previous
	 * calendar month, and "thisWeek" means the current Monday-based week. Any value not ending in
	 * "Month" counts as a week, and a null interval throws NullPointerException.
	 */
	@Override
	public List<TotalCount> findTotalCount(String userId, String interval) {
		Calendar begin = Calendar.getInstance();
		begin.set(Calendar.HOUR_OF_DAY, 0);
		begin.set(Calendar.MINUTE, 0);
		begin.set(Calendar.SECOND, 0);
		begin.set(Calendar.MILLISECOND, 0);
		// After the time of day is zeroed, setting day 1 gives midnight on the first day of the
		// month.
		boolean month = interval.endsWith("Month");
		if (month) {
			begin.set(Calendar.DAY_OF_MONTH, 1);
		} else {
			// The week is made to start on Monday before the day is moved, so the window begins on
			// that week's Monday.
			begin.setFirstDayOfWeek(Calendar.MONDAY);
			begin.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		}
		if (interval.startsWith("last")) {
			// Only the start moves back for "last..." intervals; the end is always the start plus
			// one month or week.
			begin.add(month ? Calendar.MONTH : Calendar.WEEK_OF_YEAR, -1);
		}
		Calendar end = (Calendar) begin.clone();
		end.add(month ? Calendar.MONTH : Calendar.WEEK_OF_YEAR, 1);
		Timestamp from = new Timestamp(begin.getTimeInMillis());
		Timestamp to = new Timestamp(end.getTimeInMillis());
		List<TotalCount> list = new ArrayList<TotalCount>();
		for (String[] module : MODULES) {
			TotalCount count = new TotalCount();
			count.setType(module[0]);
			// Table and column names come from the fixed MODULES array. Communication drafts are
			// left out of the count.
			count.setNum(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM " + module[1] + " WHERE " + module[2] + " = ? AND is_delete = FALSE"
					+ (module[0].equals("communication") ? " AND is_draft = FALSE" : "") + " AND create_time >= ? AND create_time < ?", Integer.class,
					userId, from, to));
			// The target year comes from the window start, so "lastMonth" asked in January looks
			// up the previous year's targets.
			List<Integer> targets = jdbcTemplate.queryForList("SELECT target FROM b_user_target WHERE user_id = ? AND target_year = ? AND module_type = ?"
					+ " AND cycle = ?", Integer.class, userId, begin.get(Calendar.YEAR), module[0], month ? "month" : "week");
			// -1 signals that no target row exists; if several rows match, the first one returned
			// is used.
			count.setTarget(targets.isEmpty() ? -1 : targets.get(0));
			list.add(count);
		}
		return list;
	}

	/**
	 * Tasks from both task tables are merged with UNION ALL and tagged with a module_type literal,
	 * so callers know which kind of record dataId refers to.
	 */
	@Override
	public Pagination findTodayTask(Pagination page, String userId) {
		String sql = "SELECT task_id, task, task_time, 'customer' AS module_type, customer_id AS data_id FROM c_customer_task"
				+ " WHERE user_id = ? AND is_finish = FALSE AND task_time >= ? AND task_time < ?"
				+ " UNION ALL SELECT task_id, task, task_time, 'contacts', contacts_id FROM c_contacts_task"
				+ " WHERE user_id = ? AND is_finish = FALSE AND task_time >= ? AND task_time < ?";
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		Timestamp from = new Timestamp(today.getTimeInMillis());
		// The window runs from today's local midnight to 86,400,000 ms later.
		Timestamp to = new Timestamp(from.getTime() + 24 * 3600 * 1000L);
		// The six values repeat user, from and to, once for each half of the UNION, in placeholder
		// order.
		page.setTotalCount(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM (" + sql + ") t", Long.class, userId, from, to, userId, from, to));
		page.setList(jdbcTemplate.query("SELECT * FROM (" + sql + ") t ORDER BY task_time LIMIT ? OFFSET ?", new RowMapper<Map<String, Object>>() {
			@Override
			public Map<String, Object> mapRow(ResultSet rs, int rowNum) throws SQLException {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("taskId", rs.getString("task_id"));
				row.put("task", rs.getString("task"));
				row.put("taskTime", rs.getTimestamp("task_time"));
				row.put("moduleType", rs.getString("module_type"));
				row.put("dataId", rs.getString("data_id"));
				return row;
			}
		}, userId, from, to, userId, from, to, page.getPageSize(), (Math.max(page.getPageNo(), 1) - 1) * page.getPageSize()));
		return page;
	}

	/**
	 * Admins see the latest 20 entries for their whole company. Other users see their own entries,
	 * plus those of the members returned for them when they are department managers.
	 */
	@Override
	public List<OperateLog> findOperateLog(String userId) {
		BUser user = userService.getById(userId);
		List<Object> args = new ArrayList<Object>();
		args.add(user.getCompanyId());
		String sql = "SELECT * FROM b_operate_log WHERE company_id = ?";
		if (!Boolean.TRUE.equals(user.getIsAdmin())) {
			List<String> userIds = new ArrayList<String>();
			userIds.add(userId);
			if (userService.isDeptManager(user)) {
				for (BUser member : userService.findByDeptIdDeep(userId)) {
					userIds.add(member.getUserId());
				}
			}
			// The IN list gets one placeholder per collected id, matching the ids added to args
			// next.
			sql += " AND user_id IN (" + marks(userIds.size()) + ")";
			args.addAll(userIds);
		}
		return query(sql + " ORDER BY create_time DESC LIMIT 20", args.toArray());
	}
}
