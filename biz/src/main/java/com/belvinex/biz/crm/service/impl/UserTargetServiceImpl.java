/*
 * Reads and writes yearly targets in b_user_target, where one row holds a member's target for one
 * module and cycle. The list queries first get a page of members through IUserService. Each entry
 * on that page is then replaced by a UserTarget that bundles the year, the member and that
 * member's target rows. Saving replaces a member's whole year: rows are deleted by user and year,
 * then the given list is inserted. Batch deletion checks edit rights for every listed member
 * before removing anything.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.Target;
import com.belvinex.biz.crm.model.UserTarget;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IUserService;
import com.belvinex.biz.crm.service.IUserTargetService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 目标存放在 b_user_target：每个成员每年每个模块每个周期一行
 */
@Service("userTargetService")
public class UserTargetServiceImpl implements IUserTargetService {

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Resource
	private IUserService userService;

	@Override
	public Integer getYear() {
		// Current year by the server's default calendar and time zone.
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	@Override
	public Pagination findCompanyTarget(Pagination page, Integer year, String companyId) {
		// Passes a null name together with the company id; the member page found this way is
		// turned into a target page.
		return toTargetPage(userService.findByName(null, companyId, page), year);
	}

	@Override
	public Pagination findDeptTarget(Pagination page, Integer year, BUser manager) {
		return toTargetPage(userService.findByDeptDeep(page, manager.getDeptId()), year);
	}

	@Override
	public Pagination findUserTarget(Pagination page, Integer year, String userId) {
		// Always yields a one-entry page with total count 1, even when the member has no target
		// rows for the year; the entry then has an empty target list.
		List<UserTarget> list = new ArrayList<UserTarget>();
		list.add(getUserTarget(year, userId));
		page.setTotalCount(1);
		page.setList(list);
		return page;
	}

	/**
	 * 成员分页换成成员目标的分页
	 */
	private Pagination toTargetPage(Pagination userPage, Integer year) {
		List<UserTarget> list = new ArrayList<UserTarget>();
		// Keeps the member page's paging fields and replaces only its list, issuing one member
		// lookup and one target query per member on the page.
		for (Object user : userPage.getList()) {
			list.add(getUserTarget(year, ((BUser) user).getUserId()));
		}
		userPage.setList(list);
		return userPage;
	}

	@Override
	public List<Integer> findTargetYear(String companyId) {
		// Years in ascending order, each listed once, that have at least one target row for a
		// member of the company.
		return jdbcTemplate.queryForList("SELECT DISTINCT t.target_year FROM b_user_target t JOIN b_user u ON u.user_id = t.user_id"
				+ " WHERE u.company_id = ? ORDER BY t.target_year", Integer.class, companyId);
	}

	@Override
	@Transactional
	public void addUserTarget(Integer year, BUser user, List<Target> targetList, BUser curUser) {
		// Inserts one row per Target, all with the same creator and a fresh time; an empty list
		// inserts nothing.
		for (Target target : targetList) {
			jdbcTemplate.update("INSERT INTO b_user_target (user_id, target_year, module_type, cycle, target, create_user_id, create_time)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?)", user.getUserId(), year, target.getModuleType(), target.getCycle(), target.getTarget(),
					curUser.getUserId(), new Date());
		}
	}

	@Override
	public boolean isExistTargets(String userId, Integer year) {
		// True as soon as one row exists for that member and year.
		return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM b_user_target WHERE user_id = ? AND target_year = ?", Integer.class,
				userId, year) > 0;
	}

	@Override
	public UserTarget getUserTarget(Integer year, String userId) {
		UserTarget userTarget = new UserTarget();
		userTarget.setYear(year);
		userTarget.setUser(userService.getById(userId));
		// BeanPropertyRowMapper fills Target by matching columns to properties, e.g. module_type
		// to moduleType; rows come sorted by module, then cycle.
		userTarget.setTargetList(jdbcTemplate.query("SELECT module_type, cycle, target FROM b_user_target WHERE user_id = ? AND target_year = ?"
				+ " ORDER BY module_type, cycle", new BeanPropertyRowMapper<Target>(Target.class), userId, year));
		return userTarget;
	}

	@Override
	@Transactional
	public void changeUserTarget(Integer year, BUser user, List<Target> targetList, BUser curUser) {
		// Deleting first makes the new list the member's full set for the year, so modules left
		// out are dropped; the delete and the inserts run in this method's transaction.
		jdbcTemplate.update("DELETE FROM b_user_target WHERE user_id = ? AND target_year = ?", user.getUserId(), year);
		addUserTarget(year, user, targetList, curUser);
	}

	@Override
	@Transactional
	public boolean deleteBatchUserTarget(Integer year, List<String> userIdList, BUser curUser) {
		// Rights are checked for all members before any delete, so a refusal for one member
		// returns false with nothing removed.
		for (String userId : userIdList) {
			if (!userService.haveEditRight(userId, curUser)) {
				return false;
			}
		}
		for (String userId : userIdList) {
			jdbcTemplate.update("DELETE FROM b_user_target WHERE user_id = ? AND target_year = ?", userId, year);
		}
		return true;
	}
}
