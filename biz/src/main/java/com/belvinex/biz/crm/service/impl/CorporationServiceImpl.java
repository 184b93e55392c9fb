/*
 * Lists teams for system administration, where a team is all b_user rows sharing a company_id
 * rather than a row of its own. COMPANY_SQL aggregates users per company and joins the member
 * whose source marks a registration. companySql wraps that query so the aggregated columns can be
 * filtered, and both findSysAllCompany overloads share it: one pages the result and one returns
 * every row. Date filters go through day, which turns a yyyy-MM-dd string into a midnight bound.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.CorporationVO;
import com.belvinex.biz.crm.service.ICorporationService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 团队没有单独的表：同一company_id的成员为一个团队，注册时间为最早加入的成员的时间，创建人为注册团队的成员
 */
@Service("corporationService")
public class CorporationServiceImpl extends BaseServiceImpl<CorporationVO> implements ICorporationService {

	/** 注册团队时成员的来源（UserServiceImpl.register；钉钉授权建团队时的管理员，DingServiceImpl.addUser） */
	static final String REG_SOURCES = "'PC_REG', 'H5_REG', 'WECHAT_REG', 'DINGTALK_REG'";

	/** 每个团队一行 */
	static final String COMPANY_SQL = "SELECT c.company_id, c.company_name, c.create_time, c.total_user, c.login_time,"
			+ " u.source, u.name AS create_by_name, u.role_name, u.mobile, u.email"
			+ " FROM (SELECT company_id, MAX(company_name) AS company_name, MIN(create_time) AS create_time,"
			+ " SUM(CASE WHEN is_delete = FALSE THEN 1 ELSE 0 END) AS total_user, MAX(login_time) AS login_time"
			+ " FROM b_user WHERE company_id IS NOT NULL GROUP BY company_id) c"
			+ " LEFT JOIN b_user u ON u.company_id = c.company_id AND u.source IN (" + REG_SOURCES + ")";

	public CorporationServiceImpl() {
		super(CorporationVO.class, "company_id");
	}

	@Override
	public Pagination findSysAllCompany(Map<String, Object> param, Pagination page) {
		List<Object> args = new ArrayList<Object>();
		return findPage(page, companySql(param, args), args.toArray());
	}

	@Override
	public List<CorporationVO> findSysAllCompany(Map<String, Object> param) {
		List<Object> args = new ArrayList<Object>();
		return query(companySql(param, args), args.toArray());
	}

	private String companySql(Map<String, Object> param, List<Object> args) {
		// Wrapping COMPANY_SQL as t lets WHERE conditions apply to the grouped columns total_user
		// and create_time, which exist only after GROUP BY; the 1 = 1 lets every optional filter
		// start with AND.
		StringBuilder sql = new StringBuilder("SELECT * FROM (" + COMPANY_SQL + ") t WHERE 1 = 1");
		if (param.get("companyName") != null) {
			sql.append(" AND t.company_name LIKE ?");
			args.add("%" + param.get("companyName") + "%");
		}
		if (param.get("startNum") != null) {
			sql.append(" AND t.total_user >= ?");
			args.add(param.get("startNum"));
		}
		if (param.get("endNum") != null) {
			sql.append(" AND t.total_user <= ?");
			args.add(param.get("endNum"));
		}
		// The start bound uses offset 0, giving midnight of that day with >=; the end bound uses
		// offset 1 with <, so a range ending on day D includes all of D, and start and end both on
		// D select teams whose earliest member joined during D.
		Date start = day(param.get("startTime"), 0);
		if (start != null) {
			sql.append(" AND t.create_time >= ?");
			args.add(start);
		}
		Date end = day(param.get("endTime"), 1);
		if (end != null) {
			sql.append(" AND t.create_time < ?");
			args.add(end);
		}
		return sql.append(" ORDER BY t.create_time DESC").toString();
	}

	/**
	 * yyyy-MM-dd的日期再加days天的零点，为空或格式不对时为null
	 */
	static Date day(Object day, int days) {
		// Null, blank or unparseable input gives null, and the caller then leaves that filter out.
		if (day == null || day.toString().trim().isEmpty()) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Non-lenient parsing rejects out-of-range fields, such as month 13, instead of rolling
		// them into the next year.
		format.setLenient(false);
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(format.parse(day.toString().trim()));
			cal.add(Calendar.DATE, days);
			return cal.getTime();
		} catch (ParseException e) {
			return null;
		}
	}
}
