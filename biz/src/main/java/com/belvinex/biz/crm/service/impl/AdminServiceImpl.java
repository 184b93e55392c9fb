/*
 * Builds the daily visit report by merging two grouped queries into one map keyed by yyyy-MM-dd.
 * The first counts page views, sessions and ips per day from log_visit. The second counts
 * companies created per day in b_user, limited to the sources in
 * CorporationServiceImpl.REG_SOURCES. A day found by only one query still appears, with the other
 * counts set to 0, and the list runs newest first. Both queries use period for the optional date
 * range, and findCompany passes the same range to the corporation service.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.pojo.LogAnalysis;
import com.belvinex.biz.crm.service.IAdminService;
import com.belvinex.biz.crm.service.ICorporationService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * 访问日志（log_visit，由各站点的 /log/save 记录）按天统计，进入或离开的时间所在的日期为访问日期
 */
@Service("adminService")
public class AdminServiceImpl extends BaseServiceImpl<LogAnalysis> implements IAdminService {

	@Resource
	private ICorporationService corporationService;

	public AdminServiceImpl() {
		super(LogAnalysis.class, "visit_date");
	}

	@Override
	public List<LogAnalysis> visitLogReport(String startDate, String endDate) {
		// A reverse-ordered TreeMap on yyyy-MM-dd keys puts the newest day first, because that
		// format sorts as text in date order.
		Map<String, LogAnalysis> days = new TreeMap<String, LogAnalysis>(Collections.reverseOrder());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		List<Object> args = new ArrayList<Object>();
		// A visit is dated by time_in, or by time_out when time_in is null; rows with both null
		// are left out.
		String visitTime = "COALESCE(time_in, time_out)";
		// The day expression is aliased visit_date so that BeanPropertyRowMapper fills visitDate;
		// uv counts distinct sessionid and ip counts distinct ip per day.
		for (LogAnalysis row : query("SELECT CAST(" + visitTime + " AS DATE) AS visit_date, COUNT(*) AS pv_num, COUNT(DISTINCT sessionid) AS uv_num,"
				+ " COUNT(DISTINCT ip) AS ip_num FROM log_visit WHERE " + visitTime + " IS NOT NULL" + period(visitTime, startDate, endDate, args)
				+ " GROUP BY CAST(" + visitTime + " AS DATE)", args.toArray())) {
			// Visit days start with regNum 0, so a day with no registrations reports 0 rather than
			// null.
			row.setRegNum(0);
			days.put(format.format(row.getVisitDate()), row);
		}
		// args is reused for the second query, so it is emptied first; otherwise the first query's
		// dates would bind to the new placeholders.
		args.clear();
		// COUNT(DISTINCT company_id) counts teams, not users: three users created on the same day
		// in one company count as 1.
		for (LogAnalysis reg : query("SELECT CAST(create_time AS DATE) AS visit_date, COUNT(DISTINCT company_id) AS reg_num FROM b_user"
				+ " WHERE source IN (" + CorporationServiceImpl.REG_SOURCES + ")" + period("create_time", startDate, endDate, args)
				+ " GROUP BY CAST(create_time AS DATE)", args.toArray())) {
			LogAnalysis row = days.get(format.format(reg.getVisitDate()));
			// A registration day with no visits becomes its own row, with its traffic counts set
			// to 0.
			if (row == null) {
				row = reg;
				row.setPvNum(0);
				row.setUvNum(0);
				row.setIpNum(0);
				days.put(format.format(reg.getVisitDate()), row);
			}
			// For a day that came from the visit query, only regNum is copied onto that row; for a
			// newly added row, this writes back its own value.
			row.setRegNum(reg.getRegNum());
		}
		return new ArrayList<LogAnalysis>(days.values());
	}

	/**
	 * 时间列在起止日期内（含）的条件
	 */
	private String period(String column, String startDate, String endDate, List<Object> args) {
		String sql = "";
		// Offset 0 gives the start bound; when day returns null, that bound is left out, so either
		// end may be open.
		Date start = CorporationServiceImpl.day(startDate, 0);
		if (start != null) {
			// Only the column text is concatenated; each date binds as a parameter appended to
			// args in the same order as its ?.
			sql += " AND " + column + " >= ?";
			args.add(start);
		}
		// Offset 1 together with the strict < keeps the whole end date inside the range, as the
		// inclusive rule above requires.
		Date end = CorporationServiceImpl.day(endDate, 1);
		if (end != null) {
			sql += " AND " + column + " < ?";
			args.add(end);
		}
		return sql;
	}

	@Override
	public Pagination findCompany(String startDate, String endDate, Pagination page) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("startTime", startDate);
		param.put("endTime", endDate);
		// Passes the range to the corporation service under the startTime and endTime keys.
		return corporationService.findSysAllCompany(param, page);
	}
}
