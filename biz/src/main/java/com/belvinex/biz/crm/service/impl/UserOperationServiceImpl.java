/*
 * Computes and stores per-user activity summaries, mainly through count. count loads the existing
 * summaries, aggregates login, customer and visit-report rows per user, and reads each company's
 * earliest user creation time and the newest recall of each kind. It then inserts or updates one
 * summary per non-deleted user and deletes the summaries left unmatched. reCount runs it for
 * everyone, and dropUser runs it for one user who lacks a summary. addRecallRecord refreshes the
 * recall text between recounts, while dropUser and reactivated set the dead-user flag that count
 * keeps; both search methods share infoSql.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.UserActiveSearchVO;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.BgRecallRecord;
import com.belvinex.biz.crm.pojo.BgUserActiveInfo;
import com.belvinex.biz.crm.pojo.BgUserActiveRecord;
import com.belvinex.biz.crm.service.IUserOperationService;
import com.belvinex.biz.crm.util.date.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户活动的运营：活动情况存bg_user_active_info，由重新统计从各应用保存的数据算出（来源、来源详情没有数据来源，为空）；
 * 召回记录存bg_recall_record
 */
@Service("userOperationService")
public class UserOperationServiceImpl extends BaseServiceImpl<BgUserActiveInfo> implements IUserOperationService {

	/** 用户的活动：登录（b_user_login_log）、新建客户（c_customer）、写拜访报告（c_communication） */
	static final String ACTIVE_SQL = "SELECT user_id, login_time AS active_time, 'LOGIN' AS active_type, ip AS detail FROM b_user_login_log"
			+ " UNION ALL SELECT create_user_id, create_time, 'CUSTOMER', customer_name FROM c_customer"
			+ " UNION ALL SELECT user_id, create_time, 'COMMUNICATION', theme FROM c_communication";

	private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm";

	public UserOperationServiceImpl() {
		super(BgUserActiveInfo.class, "id");
	}

	@Override
	public Pagination findUserActiveInfo(Map<String, Object> param, Pagination page) {
		List<Object> args = new ArrayList<Object>();
		return findPage(page, infoSql((UserActiveSearchVO) param.get("search"), args), args.toArray());
	}

	@Override
	public List<BgUserActiveInfo> findAllUserActiveInfo(Map<String, Object> param) {
		List<Object> args = new ArrayList<Object>();
		return query(infoSql((UserActiveSearchVO) param.get("search"), args), args.toArray());
	}

	/**
	 * Appends one AND clause per filled field of search and adds its value to args in the same
	 * order, so the caller must pass args.toArray() with the returned SQL; a null search keeps
	 * every row.
	 */
	private String infoSql(UserActiveSearchVO search, List<Object> args) {
		StringBuilder sql = new StringBuilder("SELECT * FROM bg_user_active_info WHERE 1 = 1");
		if (search != null) {
			if (StringUtils.isNotEmpty(search.getCompanyName())) {
				sql.append(" AND company_name LIKE ?");
				args.add("%" + search.getCompanyName() + "%");
			}
			if (StringUtils.isNotEmpty(search.getName())) {
				sql.append(" AND name LIKE ?");
				args.add("%" + search.getName() + "%");
			}
			if (search.getIsDeadUser() != null) {
				sql.append(" AND is_dead_user = ?");
				args.add(search.getIsDeadUser());
			}
			if (search.getMinUnActiveDay() != null) {
				sql.append(" AND un_active_day >= ?");
				args.add(search.getMinUnActiveDay());
			}
			if (search.getStartTime() != null) {
				sql.append(" AND user_create_time >= ?");
				args.add(search.getStartTime());
			}
			// The end is moved forward one day and compared with <, so an end given as midnight
			// includes that whole day.
			if (search.getEndTime() != null) {
				Calendar end = Calendar.getInstance();
				end.setTime(search.getEndTime());
				end.add(Calendar.DATE, 1);
				sql.append(" AND user_create_time < ?");
				args.add(end.getTime());
			}
		}
		return sql.append(" ORDER BY reg_time DESC, company_id, user_create_time").toString();
	}

	@Override
	@Transactional
	public String reCount() {
		long begin = System.currentTimeMillis();
		int count = count(null);
		return "重新统计了" + count + "个用户的活动，用时" + (System.currentTimeMillis() - begin) + "毫秒";
	}

	/**
	 * 统计用户的活动情况（userId为空时全部用户），保留是否放弃；返回统计的用户数
	 */
	private int count(String userId) {
		Date now = new Date();
		Map<String, BgUserActiveInfo> infos = new HashMap<String, BgUserActiveInfo>();
		List<Object> args = new ArrayList<Object>();
		// Existing summaries are indexed by user id so their ids and dead-user flags survive the
		// recount.
		for (BgUserActiveInfo info : query("SELECT * FROM bg_user_active_info" + where("user_id", userId, args), args.toArray())) {
			infos.put(info.getUserId(), info);
		}
		// Each map is user id → {count, latest time}; with a userId only that user's rows are
		// grouped.
		Map<String, Object[]> logins = aggregate("SELECT user_id AS id, COUNT(*) AS n, MAX(login_time) AS t FROM b_user_login_log", "user_id", userId);
		Map<String, Object[]> customers = aggregate("SELECT create_user_id AS id, COUNT(*) AS n, MAX(create_time) AS t FROM c_customer",
				"create_user_id", userId);
		Map<String, Object[]> comms = aggregate("SELECT user_id AS id, COUNT(*) AS n, MAX(create_time) AS t FROM c_communication", "user_id", userId);
		// Grouped by company over all users regardless of userId; the earliest create_time becomes
		// the summary's registration time.
		Map<String, Object[]> regTimes = aggregate("SELECT company_id AS id, COUNT(*) AS n, MIN(create_time) AS t FROM b_user", "company_id", null);
		Map<String, String> recalls = new HashMap<String, String>();
		// args is reused, so it must be cleared before the next where() call adds its value.
		args.clear();
		for (BgRecallRecord recall : jdbcTemplate.query("SELECT * FROM bg_recall_record" + where("user_id", userId, args) + " ORDER BY create_time",
				new BeanPropertyRowMapper<BgRecallRecord>(BgRecallRecord.class), args.toArray())) {
			// Rows arrive oldest first, so a later put overwrites an earlier one and each
			// userId/createType key ends with the newest recall; the system and person keys are
			// read below.
			recalls.put(recall.getUserId() + "/" + recall.getCreateType(), recallMsg(recall));
		}
		args.clear();
		String userSql = "SELECT * FROM b_user WHERE is_delete = FALSE";
		if (userId != null) {
			userSql += " AND user_id = ?";
			args.add(userId);
		}
		List<BUser> users = jdbcTemplate.query(userSql, new BeanPropertyRowMapper<BUser>(BUser.class), args.toArray());
		for (BUser user : users) {
			// Removing the match leaves in infos only summaries of users absent from this result,
			// and those are deleted after the loop.
			BgUserActiveInfo info = infos.remove(user.getUserId());
			if (info == null) {
				info = new BgUserActiveInfo();
				info.setUserId(user.getUserId());
				// A new summary starts as not dropped; an existing one keeps whatever dead-user
				// state it had.
				info.setIsDeadUser(false);
			}
			info.setCompanyId(user.getCompanyId());
			info.setCompanyName(user.getCompanyName());
			info.setRegTime(time(regTimes.get(user.getCompanyId())));
			info.setName(user.getName());
			info.setMobile(user.getMobile());
			info.setEmail(user.getEmail());
			info.setRoleName(user.getRoleName());
			info.setSource(user.getSource());
			info.setUserCreateTime(user.getCreateTime());
			// The later of b_user.login_time and the newest login log row.
			info.setLastLoginTime(latest(user.getLoginTime(), time(logins.get(user.getUserId()))));
			info.setLoginCount(number(logins.get(user.getUserId())));
			info.setCustomerCount(number(customers.get(user.getUserId())));
			info.setCommunicationCount(number(comms.get(user.getUserId())));
			// Login time is the first candidate, and a customer or report time replaces it only
			// when strictly later, so on a tie the earlier-checked kind keeps the label. For
			// example, a login at 10:00, a customer at 11:00 and a report at 10:30 yield the
			// customer time and label.
			Date lastActive = info.getLastLoginTime();
			String lastActiveType = "登录";
			Date customerTime = time(customers.get(user.getUserId()));
			if (customerTime != null && (lastActive == null || customerTime.after(lastActive))) {
				lastActive = customerTime;
				lastActiveType = "新建客户";
			}
			Date commTime = time(comms.get(user.getUserId()));
			if (commTime != null && (lastActive == null || commTime.after(lastActive))) {
				lastActive = commTime;
				lastActiveType = "写拜访报告";
			}
			info.setLastActiveTime(lastActive);
			info.setLastActiveMsg(lastActive == null ? null : DateUtil.DateToString(lastActive, TIME_PATTERN) + " " + lastActiveType);
			// Without any activity the inactive days are measured from the user's creation time;
			// they stay null when that is missing too.
			Date since = lastActive != null ? lastActive : user.getCreateTime();
			info.setUnActiveDay(since == null ? null : DateUtil.getIntervalDays(since, now));
			info.setSysLastRecallMsg(recalls.get(user.getUserId() + "/system"));
			info.setLastRecallMsg(recalls.get(user.getUserId() + "/person"));
			info.setCountTime(now);
			// Rows loaded from the table carry an id and are updated; new ones have none and are
			// inserted.
			if (info.getId() == null) {
				addEntity(info);
			} else {
				updateEntity(info);
			}
		}
		// 已删除的用户
		for (BgUserActiveInfo info : infos.values()) {
			jdbcTemplate.update("DELETE FROM bg_user_active_info WHERE id = ?", info.getId());
		}
		return users.size();
	}

	/**
	 * 按编号分组的数量和时间：编号 → {数量, 时间}
	 */
	private Map<String, Object[]> aggregate(String sql, String column, String userId) {
		List<Object> args = new ArrayList<Object>();
		Map<String, Object[]> result = new HashMap<String, Object[]>();
		// The SQL must alias the key as id, the count as n and the time as t, since rows are read
		// back by those names; where() goes before GROUP BY.
		for (Map<String, Object> row : jdbcTemplate.queryForList(sql + where(column, userId, args) + " GROUP BY " + column, args.toArray())) {
			result.put((String) row.get("id"), new Object[] { row.get("n"), row.get("t") });
		}
		return result;
	}

	private static String where(String column, String value, List<Object> args) {
		if (value == null) {
			return "";
		}
		args.add(value);
		return " WHERE " + column + " = ?";
	}

	private static Integer number(Object[] aggregate) {
		return aggregate == null ? 0 : ((Number) aggregate[0]).intValue();
	}

	private static Date time(Object[] aggregate) {
		return aggregate == null ? null : (Date) aggregate[1];
	}

	/**
	 * 较晚的时间
	 */
	private static Date latest(Date a, Date b) {
		// Null counts as earliest: latest(null, b) is b and latest(a, null) is a; otherwise the
		// later one wins, with a kept on a tie.
		if (a == null || b != null && b.after(a)) {
			return b;
		}
		return a;
	}

	private static String recallMsg(BgRecallRecord recall) {
		// Time, creator name and a full-width colon, then the recall type and a space only when a
		// type is set, then the content; a missing name or content becomes empty text.
		return DateUtil.DateToString(recall.getCreateTime(), TIME_PATTERN) + " " + StringUtils.defaultString(recall.getCreateByName()) + "："
				+ (StringUtils.isEmpty(recall.getRecallType()) ? "" : recall.getRecallType() + " ") + StringUtils.defaultString(recall.getContent());
	}

	@Override
	public List<BgUserActiveRecord> findUserActive(String userId) {
		List<BgUserActiveRecord> records = new ArrayList<BgUserActiveRecord>();
		// ACTIVE_SQL unions the three event sources into one shape, so a single query filters by
		// user, drops events without a time and sorts newest first.
		for (Map<String, Object> row : jdbcTemplate.queryForList("SELECT a.user_id, a.active_time, a.active_type, a.detail FROM (" + ACTIVE_SQL
				+ ") a WHERE a.user_id = ? AND a.active_time IS NOT NULL ORDER BY a.active_time DESC", userId)) {
			BgUserActiveRecord record = new BgUserActiveRecord();
			record.setUserId(userId);
			record.setActiveTime((Date) row.get("active_time"));
			record.setActiveType((String) row.get("active_type"));
			String detail = (String) row.get("detail");
			// Anything other than LOGIN or CUSTOMER is labelled as a visit report, matching the
			// three kinds ACTIVE_SQL produces.
			if ("LOGIN".equals(record.getActiveType())) {
				record.setActiveMsg(detail == null ? "登录" : "登录（IP " + detail + "）");
			} else if ("CUSTOMER".equals(record.getActiveType())) {
				record.setActiveMsg("新建客户【" + StringUtils.defaultString(detail) + "】");
			} else {
				record.setActiveMsg("写拜访报告【" + StringUtils.defaultString(detail) + "】");
			}
			records.add(record);
		}
		return records;
	}

	@Override
	public List<BgRecallRecord> findRecallRecord(String userId, String recallCreateType) {
		List<Object> args = new ArrayList<Object>();
		args.add(userId);
		String sql = "SELECT * FROM bg_recall_record WHERE user_id = ?";
		// An empty create type returns recalls of every type.
		if (StringUtils.isNotEmpty(recallCreateType)) {
			sql += " AND create_type = ?";
			args.add(recallCreateType);
		}
		return jdbcTemplate.query(sql + " ORDER BY create_time DESC", new BeanPropertyRowMapper<BgRecallRecord>(BgRecallRecord.class), args.toArray());
	}

	/**
	 * 保存召回记录，同时更新该用户活动情况中的最近一次运营
	 */
	@Override
	@Transactional
	public void addRecallRecord(BgRecallRecord recallRecord) {
		if (StringUtils.isEmpty(recallRecord.getUserId())) {
			throw new IllegalArgumentException("召回的用户不能为空");
		}
		// The caller's id is cleared and the create time set to now before the insert.
		recallRecord.setId(null);
		recallRecord.setCreateTime(new Date());
		insert(recallRecord, "bg_recall_record", "id");
		// A create type of system updates the system recall column and any other value updates the
		// personal one, matching the /system and /person keys count reads; a user without a
		// summary row gets no update.
		jdbcTemplate.update("UPDATE bg_user_active_info SET " + ("system".equals(recallRecord.getCreateType()) ? "sys_last_recall_msg" : "last_recall_msg")
				+ " = ? WHERE user_id = ?", recallMsg(recallRecord), recallRecord.getUserId());
	}

	/**
	 * 放弃用户；还没有统计过的用户先统计
	 */
	@Override
	@Transactional
	public void dropUser(String userId, String adminName) {
		// Counting this user first creates the summary row the update below needs.
		if (findOne("SELECT * FROM bg_user_active_info WHERE user_id = ?", userId) == null) {
			count(userId);
		}
		jdbcTemplate.update("UPDATE bg_user_active_info SET is_dead_user = TRUE, drop_by_name = ?, drop_time = ? WHERE user_id = ?", adminName,
				new Date(), userId);
	}

	@Override
	public void reactivated(String userId) {
		jdbcTemplate.update("UPDATE bg_user_active_info SET is_dead_user = FALSE, drop_by_name = NULL, drop_time = NULL WHERE user_id = ?", userId);
	}
}
