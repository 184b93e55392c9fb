/*
 * Lists undeleted users, filtered by company name and person name, each with a count of activity
 * rows per week of the current year. fillWeeks gives every user a map from week1 to the current
 * week filled with zeros. It then adds one for each UserOperationServiceImpl.ACTIVE_SQL row inside
 * this calendar year. The paged variant limits those rows to the page's user ids; the full list
 * reuses the name filter as a subquery with the same args.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.UserAction;
import com.belvinex.biz.crm.service.IUserActionService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 用户每周的行为数：当年每周的登录、新建客户、写拜访报告的次数（见UserOperationServiceImpl.ACTIVE_SQL），周数同Calendar.WEEK_OF_YEAR
 */
@Service("userActionService")
public class UserActionServiceImpl extends BaseServiceImpl<UserAction> implements IUserActionService {

	private static final String USER_SQL = "SELECT u.user_id, u.company_name, u.name, u.mobile, u.source, u.login_time FROM b_user u"
			+ " WHERE u.is_delete = FALSE";

	public UserActionServiceImpl() {
		super(UserAction.class, "user_id");
	}

	@SuppressWarnings("unchecked")
	@Override
	public Pagination findUserAction(Map<String, Object> param, Pagination page) {
		List<Object> args = new ArrayList<Object>();
		page = findPage(page, USER_SQL + condition(param, args) + " ORDER BY u.company_name, u.create_time", args.toArray());
		List<UserAction> list = page.getList();
		List<Object> userIds = new ArrayList<Object>();
		for (UserAction action : list) {
			userIds.add(action.getUserId());
		}
		// An empty page skips fillWeeks and its query.
		if (!list.isEmpty()) {
			// The page's user ids are the bind values for the placeholders that marks builds.
			fillWeeks(list, marks(userIds.size()), userIds);
		}
		return page;
	}

	@Override
	public List<UserAction> findUserActionList(Map<String, Object> param) {
		List<Object> args = new ArrayList<Object>();
		String condition = condition(param, args);
		List<UserAction> list = query(USER_SQL + condition + " ORDER BY u.company_name, u.create_time", args.toArray());
		// The subquery repeats the same filter and args, so no id list is built however long the
		// result is.
		fillWeeks(list, "SELECT u.user_id FROM b_user u WHERE u.is_delete = FALSE" + condition, args);
		return list;
	}

	private String condition(Map<String, Object> param, List<Object> args) {
		String sql = "";
		if (param.get("companyName") != null) {
			sql += " AND u.company_name LIKE ?";
			args.add("%" + param.get("companyName") + "%");
		}
		if (param.get("name") != null) {
			sql += " AND u.name LIKE ?";
			args.add("%" + param.get("name") + "%");
		}
		return sql;
	}

	/**
	 * 按周计数当年的行为
	 * @param userIdsSql 用户编号的占位符或子查询，参数为args
	 */
	private void fillWeeks(List<UserAction> list, String userIdsSql, List<Object> args) {
		Calendar cal = Calendar.getInstance();
		int thisWeek = week(cal);
		Map<String, Map<String, Integer>> weekMaps = new HashMap<String, Map<String, Integer>>();
		for (UserAction action : list) {
			Map<String, Integer> weekMap = new LinkedHashMap<String, Integer>();
			// In week 10, for example, the map holds week1 to week10, all zero and in insertion
			// order, so weeks with no activity still appear.
			for (int i = 1; i <= thisWeek; i++) {
				weekMap.put("week" + i, 0);
			}
			action.setWeekMap(weekMap);
			weekMaps.put(action.getUserId(), weekMap);
		}
		Calendar yearStart = Calendar.getInstance();
		yearStart.clear();
		// clear() before set zeroes the time fields, so the bounds are midnight on 1 January of
		// this year and of next year.
		yearStart.set(cal.get(Calendar.YEAR), Calendar.JANUARY, 1);
		// A copy keeps the caller's args unchanged; the year bounds go after them to match the
		// trailing placeholders.
		List<Object> sqlArgs = new ArrayList<Object>(args);
		sqlArgs.add(yearStart.getTime());
		yearStart.add(Calendar.YEAR, 1);
		sqlArgs.add(yearStart.getTime());
		for (Map<String, Object> row : jdbcTemplate.queryForList("SELECT a.user_id, a.active_time FROM (" + UserOperationServiceImpl.ACTIVE_SQL
				+ ") a WHERE a.user_id IN (" + userIdsSql + ") AND a.active_time >= ? AND a.active_time < ?", sqlArgs.toArray())) {
			Map<String, Integer> weekMap = weekMaps.get(row.get("user_id"));
			// Rows for users not in the list, or without a time, are skipped.
			if (weekMap == null || row.get("active_time") == null) {
				continue;
			}
			cal.setTime((Date) row.get("active_time"));
			String key = "week" + week(cal);
			Integer count = weekMap.get(key);
			// A week that is not yet in the map, such as one later than the current week, is added
			// with a count of 1.
			weekMap.put(key, count == null ? 1 : count + 1);
		}
	}

	/**
	 * 当年的第几周：年底已算作下一年第1周的几天为第53周，年初仍算作上一年的几天为第1周
	 */
	private static int week(Calendar cal) {
		int week = cal.get(Calendar.WEEK_OF_YEAR);
		// For example, a 31 December that Calendar reports as week 1 gives 53.
		if (cal.get(Calendar.MONTH) == Calendar.DECEMBER && week == 1) {
			return 53;
		}
		if (cal.get(Calendar.MONTH) == Calendar.JANUARY && week > 50) {
			return 1;
		}
		return week;
	}
}
