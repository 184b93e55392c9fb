/*
 * Counts, for each member of a team, the non-deleted records that member is responsible for in
 * three modules. The count is either a total or only the records created since this week's Monday
 * or the first of this month. Each query lists the company's non-deleted users and adds one
 * correlated COUNT subquery per period, built by count, which also appends that period's JDBC
 * argument. sumGroupByEmp returns one module and one period, while reportList returns week, month
 * and total side by side, one block of rows per module.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.model.ReprotView;
import com.belvinex.biz.crm.service.IReportService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service("reportService")
public class ReportServiceImpl implements IReportService {

	/**
	 * 报表的模块：类型 → {名称, 表, 负责人的列, 另外的条件}
	 */
	private static final Map<String, String[]> MODULES = new LinkedHashMap<String, String[]>();

	static {
		// The map is a LinkedHashMap, so reportList emits modules in this order; index 3 is pasted
		// into the subquery verbatim, so it must be empty or start with a space and AND.
		MODULES.put("customer", new String[] { "客户", "c_customer", "charge_user_id", "" });
		MODULES.put("contacts", new String[] { "联系人", "c_contacts", "charge_user_id", "" });
		MODULES.put("communication", new String[] { "拜访报告", "c_communication", "user_id", " AND t.is_draft = FALSE" });
	}

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Override
	public List<ReprotView> weekSumGroupByEmp(String companyId, String type) {
		return sumGroupByEmp(companyId, type, weekStart());
	}

	@Override
	public List<ReprotView> monthSumGroupByEmp(String companyId, String type) {
		return sumGroupByEmp(companyId, type, monthStart());
	}

	@Override
	public List<ReprotView> sumGroupByEmp(String companyId, String type) {
		return sumGroupByEmp(companyId, type, null);
	}

	/**
	 * 团队每个成员在 since 之后新增的记录数（since 为空时为全部），多的在前
	 */
	private List<ReprotView> sumGroupByEmp(String companyId, String type, Timestamp since) {
		// A null or unknown type yields an empty list without touching the database.
		String[] module = type == null ? null : MODULES.get(type);
		if (module == null) {
			return new ArrayList<ReprotView>();
		}
		List<Object> args = new ArrayList<Object>();
		// count must run before companyId is added, because its create_time placeholder comes
		// earlier in the SQL than u.company_id; users with no records still appear, with num 0.
		String sql = "SELECT u.user_id, u.name AS user_name, " + count(module, since, args) + " AS num FROM b_user u"
				+ " WHERE u.company_id = ? AND u.is_delete = FALSE ORDER BY num DESC, u.name";
		args.add(companyId);
		List<ReprotView> list = jdbcTemplate.query(sql, new BeanPropertyRowMapper<ReprotView>(ReprotView.class), args.toArray());
		for (ReprotView view : list) {
			view.setDataType(type);
			view.setDataTypeName(module[0]);
		}
		return list;
	}

	@Override
	public List<ReprotView> reportList(String companyId) {
		List<ReprotView> list = new ArrayList<ReprotView>();
		for (Map.Entry<String, String[]> module : MODULES.entrySet()) {
			List<Object> args = new ArrayList<Object>();
			// The three subqueries add their arguments in the order week start, month start, none,
			// and companyId comes last, matching the placeholder order.
			String sql = "SELECT u.user_id, u.name AS user_name, " + count(module.getValue(), weekStart(), args) + " AS week_num, "
					+ count(module.getValue(), monthStart(), args) + " AS month_num, " + count(module.getValue(), null, args) + " AS sum_num"
					+ " FROM b_user u WHERE u.company_id = ? AND u.is_delete = FALSE ORDER BY sum_num DESC, u.name";
			args.add(companyId);
			for (ReprotView view : jdbcTemplate.query(sql, new BeanPropertyRowMapper<ReprotView>(ReprotView.class), args.toArray())) {
				view.setDataType(module.getKey());
				view.setDataTypeName(module.getValue()[0]);
				list.add(view);
			}
		}
		return list;
	}

	/**
	 * 成员 u 负责的未删除记录数的子查询
	 */
	private static String count(String[] module, Timestamp since, List<Object> args) {
		// The team id is compared as well as the owner column, so records of another company never
		// count for a user.
		String sql = "(SELECT COUNT(*) FROM " + module[1] + " t WHERE t." + module[2] + " = u.user_id AND t.company_id = u.company_id"
				+ " AND t.is_delete = FALSE" + module[3];
		if (since != null) {
			sql += " AND t.create_time >= ?";
			args.add(since);
		}
		return sql + ")";
	}

	/**
	 * 本周一零点
	 */
	private static Timestamp weekStart() {
		Calendar c = today();
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so (d + 5) % 7 is the number of days since
		// Monday: Monday 2 → 0, Wednesday 4 → 2, Sunday 1 → 6, back to the previous Monday.
		c.add(Calendar.DATE, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
		return new Timestamp(c.getTimeInMillis());
	}

	/**
	 * 本月一日零点
	 */
	private static Timestamp monthStart() {
		Calendar c = today();
		c.set(Calendar.DAY_OF_MONTH, 1);
		return new Timestamp(c.getTimeInMillis());
	}

	private static Calendar today() {
		// Uses the JVM default time zone; clearing the time fields gives midnight of the current
		// day.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}
}
