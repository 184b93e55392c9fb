/*
 * Lists registered, undeleted users for an admin view, together with values computed in SQL.
 * has_customer is true when an undeleted customer names the user as the person in charge or as the
 * creator. wopenid holds one bound open id, and remark comes from the extension table. userSql
 * wraps that query as a derived table t, so the filters can test the computed columns; the paged
 * and the full findAllUser both use it. updateExtUser keeps one remark row per user_id.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.TeamUserVO;
import com.belvinex.biz.crm.pojo.AdminExtUser;
import com.belvinex.biz.crm.service.ITeamService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Service;

/**
 * 注册的用户：有无客户看c_customer（负责或创建的），绑定微信看w_user，备注存admin_ext_user
 */
@Service("teamService")
public class TeamServiceImpl extends BaseServiceImpl<AdminExtUser> implements ITeamService {

	/**
	 * MAX(w.open_id) reduces several bound rows to one value; it is NULL when no w_user row is
	 * bound to the user.
	 */
	private static final String USER_SQL = "SELECT u.user_id, u.company_id, u.company_name, u.name, u.mobile, u.email, u.role_name,"
			+ " u.create_time, u.login_time, CASE WHEN EXISTS (SELECT 1 FROM c_customer c WHERE c.is_delete = FALSE"
			+ " AND (c.charge_user_id = u.user_id OR c.create_user_id = u.user_id)) THEN TRUE ELSE FALSE END AS has_customer,"
			+ " (SELECT MAX(w.open_id) FROM w_user w WHERE w.bind_user_id = u.user_id) AS wopenid, e.remark"
			+ " FROM b_user u LEFT JOIN admin_ext_user e ON e.user_id = u.user_id WHERE u.is_delete = FALSE";

	public TeamServiceImpl() {
		super(AdminExtUser.class, "id");
	}

	@Override
	public Pagination findAllUser(Map<String, Object> param, Pagination page) {
		List<Object> args = new ArrayList<Object>();
		return findPage(page, TeamUserVO.class, userSql(param, args), args.toArray());
	}

	@Override
	public List<TeamUserVO> findAllUser(Map<String, Object> param) {
		List<Object> args = new ArrayList<Object>();
		return jdbcTemplate.query(userSql(param, args), new BeanPropertyRowMapper<TeamUserVO>(TeamUserVO.class), args.toArray());
	}

	private String userSql(Map<String, Object> param, List<Object> args) {
		// WHERE 1 = 1 lets every optional filter below begin with AND.
		StringBuilder sql = new StringBuilder("SELECT * FROM (" + USER_SQL + ") t WHERE 1 = 1");
		if (param.get("companyName") != null) {
			sql.append(" AND t.company_name LIKE ?");
			args.add("%" + param.get("companyName") + "%");
		}
		Date start = CorporationServiceImpl.day(param.get("startTime"), 0);
		if (start != null) {
			sql.append(" AND t.create_time >= ?");
			args.add(start);
		}
		Date end = CorporationServiceImpl.day(param.get("endTime"), 1);
		if (end != null) {
			sql.append(" AND t.create_time < ?");
			args.add(end);
		}
		Boolean hasWeixin = flag(param.get("hasWeixin"));
		if (hasWeixin != null) {
			// The WeChat filter tests whether wopenid is NULL, so it adds no bind value.
			sql.append(hasWeixin ? " AND t.wopenid IS NOT NULL" : " AND t.wopenid IS NULL");
		}
		Boolean hasCustomer = flag(param.get("hasCustomer"));
		if (hasCustomer != null) {
			sql.append(" AND t.has_customer = ?");
			args.add(hasCustomer);
		}
		return sql.append(" ORDER BY t.create_time DESC").toString();
	}

	/**
	 * 查询条件的是否：true/1为是，其他为否，为空时不限
	 */
	private static Boolean flag(Object value) {
		if (value == null || value.toString().trim().isEmpty()) {
			return null;
		}
		// For example, "TRUE", " 1 " and "true" give true, while "0", "no" or "yes" give false.
		return "true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim());
	}

	@Override
	public AdminExtUser updateExtUser(AdminExtUser adminExtUser) {
		// A null argument, or one without a userId, is returned unchanged and nothing is written.
		if (adminExtUser == null || StringUtils.isEmpty(adminExtUser.getUserId())) {
			return adminExtUser;
		}
		// An existing row for the user is updated in place, keeping its id and taking only the
		// remark; otherwise the argument itself is inserted with its id cleared.
		AdminExtUser ext = findOne("SELECT * FROM admin_ext_user WHERE user_id = ?", adminExtUser.getUserId());
		if (ext == null) {
			adminExtUser.setId(null);
			adminExtUser.setUpdateTime(new Date());
			addEntity(adminExtUser);
			return adminExtUser;
		}
		ext.setRemark(adminExtUser.getRemark());
		ext.setUpdateTime(new Date());
		updateEntity(ext);
		return ext;
	}
}
