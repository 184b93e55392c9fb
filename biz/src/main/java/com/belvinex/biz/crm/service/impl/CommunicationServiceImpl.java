/*
 * Manages visit reports in c_communication: visibility-filtered lists and search, create, edit,
 * drafts, soft deletion, participants in c_communication_share, reviews and comments. Each query
 * calls visible(user, args) while building its SQL and only then adds its own parameters, so the
 * placeholders of the visibility condition come first. Writes pass through fill, which copies the
 * form and resolves customer and contacts inside the user's company, then save, which inserts or
 * updates the report and rebuilds its participant rows. Per-report reads and writes are gated by
 * canSee, and reviews by isReviewer and isReviewed.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.CommunicationComment;
import com.belvinex.biz.crm.model.CommunicationVO;
import com.belvinex.biz.crm.model.QueryFilters;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CCommunication;
import com.belvinex.biz.crm.pojo.CCommunicationComment;
import com.belvinex.biz.crm.pojo.CCommunicationShare;
import com.belvinex.biz.crm.service.ICommunicationService;
import com.belvinex.biz.crm.service.IUserService;
import com.belvinex.biz.crm.util.date.DateStyle;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("communicationService")
public class CommunicationServiceImpl extends BaseServiceImpl<CCommunication> implements ICommunicationService {

	/**
	 * Offered as the type filter by getReportFilter; find compares comm_type with the chosen
	 * value.
	 */
	private static final String[] COMM_TYPES = new String[] { "电话", "邮件", "面谈", "其他" };

	@Resource
	private IUserService userService;

	public CommunicationServiceImpl() {
		super(CCommunication.class, "id");
	}

	/**
	 * 用户可见的拜访报告（不含草稿）的条件
	 */
	String visible(BUser user, List<Object> args) {
		// Owner column user_id, key column id and the participant subquery go to the base
		// condition; drafts are then excluded, so a draft is reached only through the draft tab or
		// canSee's author branch.
		return visibleCondition(user, "user_id", "id", "SELECT communication_id FROM c_communication_share WHERE user_id = ?", args)
				+ " AND is_draft = FALSE";
	}

	@Override
	public List<CCommunication> findByCustomer(BUser user, String customerId) {
		List<Object> args = new ArrayList<Object>();
		String sql = "SELECT * FROM c_communication WHERE " + visible(user, args) + " AND customer_id = ? ORDER BY comm_time DESC";
		args.add(customerId);
		return query(sql, args.toArray());
	}

	/**
	 * 联系人编号以逗号分隔存放在 contacts_id
	 */
	@Override
	public List<CCommunication> findByContacts(BUser user, String contactsId) {
		List<Object> args = new ArrayList<Object>();
		// Wrapping both the stored list and the id in commas matches whole ids: with contacts_id
		// "12,5", the pattern "%,2,%" does not match ",12,5,".
		String sql = "SELECT * FROM c_communication WHERE " + visible(user, args) + " AND CONCAT(',', contacts_id, ',') LIKE ? ORDER BY comm_time DESC";
		args.add("%," + contactsId + ",%");
		return query(sql, args.toArray());
	}

	@Override
	public Pagination findAllCommunicationByName(BUser user, Pagination page, String name) {
		List<Object> args = new ArrayList<Object>();
		String sql = "SELECT * FROM c_communication WHERE " + visible(user, args) + " AND theme LIKE ? ORDER BY create_time DESC";
		args.add("%" + name + "%");
		return findPage(page, sql, args.toArray());
	}

	@Override
	public Pagination findRemaidComm(Pagination page) {
		// No user or company filter: returns every published, undeleted report whose next plan
		// time has passed and whose reminder flag is still false, earliest first.
		return findPage(page, "SELECT * FROM c_communication WHERE next_plan_time <= ? AND plan_remaid = FALSE AND is_draft = FALSE"
				+ " AND is_delete = FALSE ORDER BY next_plan_time", new Timestamp(System.currentTimeMillis()));
	}

	/**
	 * 用户能否看到该拜访报告：草稿只有报告人，其他按 visible
	 */
	private boolean canSee(BUser user, CCommunication comm) {
		// A missing or soft-deleted report is never visible, which also lets callers pass a null
		// lookup result.
		if (user == null || comm == null || Boolean.TRUE.equals(comm.getIsDelete())) {
			return false;
		}
		// Drafts must be checked here because visible() excludes them; only the author sees a
		// draft.
		if (Boolean.TRUE.equals(comm.getIsDraft())) {
			return user.getUserId().equals(comm.getUserId());
		}
		List<Object> args = new ArrayList<Object>();
		// Reuses the list condition with this id, so opening a report follows the same rule as
		// listing it.
		String sql = "SELECT COUNT(*) FROM c_communication WHERE " + visible(user, args) + " AND id = ?";
		args.add(comm.getId());
		return jdbcTemplate.queryForObject(sql, Integer.class, args.toArray()) > 0;
	}

	/**
	 * 未删除的拜访报告
	 */
	private CCommunication getExisting(String id) throws ServiceException {
		// An empty id is not looked up; missing and soft-deleted reports both give NOT_EXIST.
		CCommunication comm = StringUtils.isEmpty(id) ? null : getEntityById(id);
		if (comm == null || Boolean.TRUE.equals(comm.getIsDelete())) {
			throw new ServiceException("NOT_EXIST", "拜访报告不存在");
		}
		return comm;
	}

	/**
	 * 用户自己的草稿，没有时为null
	 */
	private CCommunication getOwnDraft(BUser user, String id) {
		// Returns null for another user's draft, a published report or a deleted one, so callers
		// then create a new report instead of overwriting the one named by the form.
		CCommunication comm = StringUtils.isEmpty(id) ? null : getEntityById(id);
		if (comm != null && Boolean.TRUE.equals(comm.getIsDraft()) && !Boolean.TRUE.equals(comm.getIsDelete())
				&& user.getUserId().equals(comm.getUserId())) {
			return comm;
		}
		return null;
	}

	@Override
	public Map<String, Object> getReportFilter(BUser user) {
		// LinkedHashMap keeps the tab order; the keys are the tab values find() understands.
		Map<String, String> tabs = new LinkedHashMap<String, String>();
		tabs.put("all", "全部");
		tabs.put("mine", "我写的");
		tabs.put("share", "我参与的");
		tabs.put("draft", "草稿箱");
		Map<String, Object> filter = new HashMap<String, Object>();
		filter.put("tabs", tabs);
		filter.put("types", COMM_TYPES);
		return filter;
	}

	/**
	 * 页签：all 全部可见的，mine 我写的，share 我参与的，draft 我的草稿；关键字查主题和客户名称，type 为拜访方式
	 */
	@Override
	public Pagination find(Pagination page, BUser user, QueryFilters queryFilters) {
		List<Object> args = new ArrayList<Object>();
		String tab = queryFilters == null ? null : queryFilters.getTab();
		StringBuilder sql = new StringBuilder("SELECT * FROM c_communication WHERE ");
		// The draft tab cannot use visible() because it excludes drafts, so it limits to the
		// caller's own undeleted drafts in the company.
		if ("draft".equals(tab)) {
			sql.append("company_id = ? AND user_id = ? AND is_draft = TRUE AND is_delete = FALSE");
			args.add(user.getCompanyId());
			args.add(user.getUserId());
		} else {
			sql.append(visible(user, args));
			if ("mine".equals(tab)) {
				sql.append(" AND user_id = ?");
				args.add(user.getUserId());
			} else if ("share".equals(tab)) {
				// The share tab is ANDed with visible(), so it lists only reports the user may see
				// and takes part in.
				sql.append(" AND id IN (SELECT communication_id FROM c_communication_share WHERE user_id = ?)");
				args.add(user.getUserId());
			}
		}
		if (queryFilters != null && StringUtils.isNotBlank(queryFilters.getKeyword())) {
			sql.append(" AND (theme LIKE ? OR customer_name LIKE ?)");
			// One pattern per placeholder, so it is added twice.
			args.add("%" + queryFilters.getKeyword().trim() + "%");
			args.add("%" + queryFilters.getKeyword().trim() + "%");
		}
		if (queryFilters != null && StringUtils.isNotBlank(queryFilters.getType())) {
			sql.append(" AND comm_type = ?");
			args.add(queryFilters.getType());
		}
		// create_time breaks ties between reports with the same comm_time.
		sql.append(" ORDER BY comm_time DESC, create_time DESC");
		return findPage(page, sql.toString(), args.toArray());
	}

	/**
	 * 带出拜访时间（HH:mm）、参与人和已审阅的人
	 */
	@Override
	public CommunicationVO transferToVO(CCommunication communication) {
		if (communication == null) {
			return null;
		}
		CommunicationVO vo = new CommunicationVO();
		BeanUtils.copyProperties(communication, vo);
		// Start and end are shown as hours and minutes only; their day comes from commTime.
		SimpleDateFormat time = new SimpleDateFormat(DateStyle.HH_MM.getValue());
		vo.setStartTime(communication.getCommStartTime() == null ? null : time.format(communication.getCommStartTime()));
		vo.setEndTime(communication.getCommEndTime() == null ? null : time.format(communication.getCommEndTime()));
		List<String> shareIds = new ArrayList<String>();
		List<String> shareNames = new ArrayList<String>();
		// Ids and names are built in parallel in findShares order (by user name) and joined with
		// ";", so the two strings line up by position.
		for (CCommunicationShare share : findShares(communication.getId())) {
			shareIds.add(share.getUserId());
			shareNames.add(share.getUserName());
		}
		vo.setShareIds(StringUtils.join(shareIds, ";"));
		vo.setShareNames(StringUtils.join(shareNames, ";"));
		vo.setShareArray(shareIds.toArray(new String[0]));
		// Reviewer names are listed in the order the reviews were made.
		vo.setReviewNames(StringUtils.join(jdbcTemplate.queryForList("SELECT u.name FROM c_communication_review r JOIN b_user u ON u.user_id = r.user_id"
				+ " WHERE r.communication_id = ? ORDER BY r.create_time", String.class, communication.getId()), ";"));
		return vo;
	}

	@Override
	public List<CommunicationVO> transferToVOList(List<? extends CCommunication> list) {
		List<CommunicationVO> voList = new ArrayList<CommunicationVO>();
		if (list != null) {
			for (CCommunication comm : list) {
				// A null element becomes a null entry, since transferToVO returns null for it.
				voList.add(transferToVO(comm));
			}
		}
		return voList;
	}

	/**
	 * 参与人和姓名
	 */
	private List<CCommunicationShare> findShares(String communicationId) {
		// LEFT JOIN keeps participant rows whose user row is missing, with a null user_name.
		return jdbcTemplate.query("SELECT s.id, s.communication_id, s.user_id, u.name AS user_name FROM c_communication_share s"
				+ " LEFT JOIN b_user u ON u.user_id = s.user_id WHERE s.communication_id = ? ORDER BY u.name",
				new BeanPropertyRowMapper<CCommunicationShare>(CCommunicationShare.class), communicationId);
	}

	@Override
	public List<CCommunicationShare> findShareEmployee(BUser user, String communicationId) {
		CCommunication comm = StringUtils.isEmpty(communicationId) ? null : getEntityById(communicationId);
		// canSee returns false for a null report, so an empty or unknown id gives an empty list.
		if (!canSee(user, comm)) {
			return new ArrayList<CCommunicationShare>();
		}
		return findShares(communicationId);
	}

	@Override
	public List<CCommunication> findByOtherComm(BUser user, String communicationId) {
		CCommunication comm = StringUtils.isEmpty(communicationId) ? null : getEntityById(communicationId);
		// && binds tighter than ||: empty when the report is not visible, or when it has neither
		// customer id nor name; canSee is false for null, so comm is never null past this point.
		if (!canSee(user, comm) || StringUtils.isEmpty(comm.getCustomerId()) && StringUtils.isEmpty(comm.getCustomerName())) {
			return new ArrayList<CCommunication>();
		}
		List<Object> args = new ArrayList<Object>();
		String sql = "SELECT * FROM c_communication WHERE " + visible(user, args) + " AND id <> ?";
		args.add(communicationId);
		// The customer id is preferred; the name is used only when there is no id.
		if (StringUtils.isNotEmpty(comm.getCustomerId())) {
			sql += " AND customer_id = ?";
			args.add(comm.getCustomerId());
		} else {
			sql += " AND customer_name = ?";
			args.add(comm.getCustomerName());
		}
		return query(sql + " ORDER BY comm_time DESC, create_time DESC", args.toArray());
	}

	@Override
	public CCommunication get(BUser user, String communicationId) {
		CCommunication comm = StringUtils.isEmpty(communicationId) ? null : getEntityById(communicationId);
		// Returns null both for a missing report and for one the user may not see.
		return canSee(user, comm) ? comm : null;
	}

	@Override
	public boolean haveReviewRight(BUser user) {
		// && binds tighter than ||: an admin, or a user with the department-head role name who has
		// a department.
		return Boolean.TRUE.equals(user.getIsAdmin()) || "部门主管".equals(user.getRoleName()) && StringUtils.isNotEmpty(user.getDeptId());
	}

	@Override
	public boolean haveRight(BUser user, String communicationId) throws ServiceException {
		// getExisting throws NOT_EXIST before visibility is checked.
		return canSee(user, getExisting(communicationId));
	}

	@Override
	@Transactional
	public CCommunication createCommunication(BUser user, CommunicationVO communication) throws ServiceException {
		// When the id names the caller's own draft, that draft is published in place; otherwise a
		// new report is made.
		CCommunication draft = getOwnDraft(user, communication.getId());
		CCommunication comm = draft == null ? new CCommunication() : draft;
		fill(user, communication, comm);
		// fill clears the customer id and sets it only when the customer is found in the company,
		// so a form id that resolves to nothing leaves it null and is refused here, before
		// anything is saved.
		if (StringUtils.isNotEmpty(communication.getCustomerId()) && comm.getCustomerId() == null) {
			throw new ServiceException("CUSTOMER_NULL", "拜访客户不存在");
		}
		comm.setIsDraft(false);
		// draft != null makes save update the draft row instead of inserting.
		save(user, comm, draft != null, communication.getShareArray());
		addOperateLog(user, "communication", comm.getId(), "添加了拜访报告【" + comm.getTheme() + "】");
		return comm;
	}

	@Override
	@Transactional
	public void update(BUser user, CommunicationVO communication) throws ServiceException {
		CCommunication comm = getExisting(communication.getId());
		// Any user who can see the report may edit it, not only its author.
		if (!canSee(user, comm)) {
			throw new ServiceException("NO_RIGHT", "你没有修改该拜访报告的权限");
		}
		fill(user, communication, comm);
		if (StringUtils.isNotEmpty(communication.getCustomerId()) && comm.getCustomerId() == null) {
			throw new ServiceException("CUSTOMER_NULL", "拜访客户不存在");
		}
		save(user, comm, true, communication.getShareArray());
		addOperateLog(user, "communication", comm.getId(), "修改了拜访报告【" + comm.getTheme() + "】");
	}

	@Override
	@Transactional
	public CCommunication addToDraft(CommunicationVO communication, BUser user) {
		CCommunication draft = getOwnDraft(user, communication.getId());
		CCommunication comm = draft == null ? new CCommunication() : draft;
		// Unlike create and update, no customer check: an unresolved customer id just stays null
		// in the draft.
		fill(user, communication, comm);
		comm.setIsDraft(true);
		save(user, comm, draft != null, communication.getShareArray());
		return comm;
	}

	/**
	 * 表单的内容写到拜访报告：拜访时间落在拜访日期上；客户按编号或名称在团队中查找（编号找不到时客户编号为空）；联系人编号以逗号连接
	 */
	private void fill(BUser user, CommunicationVO form, CCommunication comm) {
		comm.setTheme(form.getTheme());
		comm.setContent(form.getContent());
		comm.setCommType(form.getCommType());
		comm.setCommTime(form.getCommTime());
		// onDay moves the form's start and end times onto the visit date.
		comm.setCommStartTime(onDay(form.getCommTime(), form.getCommStartTime()));
		comm.setCommEndTime(onDay(form.getCommTime(), form.getCommEndTime()));
		comm.setNextPlan(form.getNextPlan());
		Date oldPlanTime = comm.getNextPlanTime();
		comm.setNextPlanTime(form.getNextPlanTime());
		// The reminder flag is reset unless the old and new next-plan times are both set and equal
		// to the millisecond; a new report has no old time, so it always starts unreminded.
		if (oldPlanTime == null || form.getNextPlanTime() == null || oldPlanTime.getTime() != form.getNextPlanTime().getTime()) {
			comm.setPlanRemaid(false);
		}

		// Cleared first so a stale customer id on a draft never survives when the form's customer
		// cannot be found.
		comm.setCustomerId(null);
		comm.setCustomerName(StringUtils.trimToNull(form.getCustomerName()));
		List<Map<String, Object>> customers = null;
		// The form's customer id wins; the name is searched only without an id, and the oldest
		// customer with that name is taken.
		if (StringUtils.isNotEmpty(form.getCustomerId())) {
			customers = jdbcTemplate.queryForList("SELECT customer_id, customer_name FROM c_customer WHERE customer_id = ? AND company_id = ?"
					+ " AND is_delete = FALSE", form.getCustomerId(), user.getCompanyId());
		} else if (comm.getCustomerName() != null) {
			customers = jdbcTemplate.queryForList("SELECT customer_id, customer_name FROM c_customer WHERE customer_name = ? AND company_id = ?"
					+ " AND is_delete = FALSE ORDER BY create_time", comm.getCustomerName(), user.getCompanyId());
		}
		// When found, the stored customer name replaces the form's; otherwise the trimmed form
		// name stays with a null id.
		if (customers != null && !customers.isEmpty()) {
			comm.setCustomerId((String) customers.get(0).get("customer_id"));
			comm.setCustomerName((String) customers.get(0).get("customer_name"));
		}

		comm.setContactsId(null);
		comm.setContactsName(StringUtils.trimToNull(form.getContactsName()));
		Set<String> ids = new LinkedHashSet<String>();
		// Splits on commas and semicolons and drops blanks; the LinkedHashSet removes repeats in
		// first-seen order, so "a, b;;a" gives [a, b].
		for (String id : StringUtils.split(StringUtils.defaultString(form.getContactsId()), ",;")) {
			if (StringUtils.isNotBlank(id)) {
				ids.add(id.trim());
			}
		}
		if (!ids.isEmpty()) {
			// Ids first, then the company id, matching the placeholder order of the IN list and
			// company_id.
			List<Object> args = new ArrayList<Object>(ids);
			args.add(user.getCompanyId());
			Map<String, String> found = new HashMap<String, String>();
			for (Map<String, Object> row : jdbcTemplate.queryForList("SELECT contacts_id, name FROM c_contacts WHERE contacts_id IN ("
					+ marks(ids.size()) + ") AND company_id = ? AND is_delete = FALSE", args.toArray())) {
				found.put((String) row.get("contacts_id"), (String) row.get("name"));
			}
			List<String> names = new ArrayList<String>();
			// Ids not found among the company's undeleted contacts are dropped; names follow the
			// kept ids in order. If none remain, contacts_id stays null and the trimmed form name
			// is kept.
			ids.retainAll(found.keySet());
			for (String id : ids) {
				names.add(found.get(id));
			}
			if (!ids.isEmpty()) {
				comm.setContactsId(StringUtils.join(ids, ","));
				comm.setContactsName(StringUtils.join(names, ","));
			}
		}
	}

	/**
	 * 日期 day 上的时刻 time
	 */
	private static Date onDay(Date day, Date time) {
		// With no visit date the time is returned unchanged, and a null time stays null.
		if (day == null || time == null) {
			return time;
		}
		// Only hour and minute are taken: a time of 14:35:20 becomes 14:35:00 on the visit date.
		Calendar t = Calendar.getInstance();
		t.setTime(time);
		Calendar c = Calendar.getInstance();
		c.setTime(day);
		c.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
		c.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/**
	 * 保存拜访报告和参与人（团队中的成员，不含报告人）
	 */
	private void save(BUser user, CCommunication comm, boolean exists, String[] shareArray) {
		if (exists) {
			// For an existing report all participants are deleted and written again below, so the
			// new list replaces the old one.
			updateEntity(comm);
			jdbcTemplate.update("DELETE FROM c_communication_share WHERE communication_id = ?", comm.getId());
		} else {
			// The id is cleared so the new row does not reuse an id from the form; owner and
			// company always come from the current user.
			comm.setId(null);
			comm.setCompanyId(user.getCompanyId());
			comm.setUserId(user.getUserId());
			comm.setUserName(user.getName());
			comm.setIsDelete(false);
			comm.setPlanRemaid(false);
			comm.setCreateTime(new Date());
			addEntity(comm);
		}
		// A null share array after an update leaves the report with no participants, because they
		// were already deleted above.
		if (shareArray == null) {
			return;
		}
		Set<String> shareIds = new LinkedHashSet<String>();
		for (String id : shareArray) {
			// Blank ids and the author's own id are dropped; ids are trimmed and duplicates
			// removed.
			if (StringUtils.isNotBlank(id) && !id.trim().equals(comm.getUserId())) {
				shareIds.add(id.trim());
			}
		}
		if (shareIds.isEmpty()) {
			return;
		}
		List<Object> args = new ArrayList<Object>(shareIds);
		args.add(comm.getCompanyId());
		// Only ids that are undeleted users of the report's company get a row; others are skipped
		// without error.
		for (String userId : jdbcTemplate.queryForList("SELECT user_id FROM b_user WHERE user_id IN (" + marks(shareIds.size())
				+ ") AND company_id = ? AND is_delete = FALSE", String.class, args.toArray())) {
			jdbcTemplate.update("INSERT INTO c_communication_share (id, communication_id, user_id) VALUES (?, ?, ?)", newId(), comm.getId(), userId);
		}
	}

	@Override
	public void deleteBatch(BUser user, String[] ids) throws ServiceException {
		List<CCommunication> comms = new ArrayList<CCommunication>();
		// Every id is checked before any update, so one NOT_EXIST or NO_RIGHT deletes none of
		// them.
		for (String id : ids) {
			CCommunication comm = getExisting(id);
			if (!canSee(user, comm)) {
				throw new ServiceException("NO_RIGHT", "你没有删除拜访报告【" + comm.getTheme() + "】的权限");
			}
			comms.add(comm);
		}
		// Soft delete: sets is_delete on all the ids in one statement.
		jdbcTemplate.update("UPDATE c_communication SET is_delete = TRUE WHERE id IN (" + marks(ids.length) + ")", (Object[]) ids);
		for (CCommunication comm : comms) {
			addOperateLog(user, "communication", comm.getId(), "删除了拜访报告【" + comm.getTheme() + "】");
		}
	}

	@Override
	public Map<String, String> getDraft(BUser user) {
		// Drafts of this module are stored under the key "COMMUNICATION".
		return findDrafts(user, "COMMUNICATION");
	}

	@Override
	public void saveDraft(BUser user, String type, String draft) {
		saveDraft(user, "COMMUNICATION", type, draft);
	}

	/**
	 * 审阅人：团队的管理员或报告人的部门主管（报告人本人不审阅）
	 */
	private boolean isReviewer(BUser user, CCommunication comm) {
		// Drafts, the caller's own reports and reports of another company are excluded before the
		// admin check, so even an admin cannot review their own report.
		if (Boolean.TRUE.equals(comm.getIsDraft()) || user.getUserId().equals(comm.getUserId())
				|| !StringUtils.equals(user.getCompanyId(), comm.getCompanyId())) {
			return false;
		}
		if (Boolean.TRUE.equals(user.getIsAdmin())) {
			return true;
		}
		// A non-admin must be one of the managers userService.findManager returns for the author;
		// a missing author means no reviewer.
		BUser author = userService.getEntityById(comm.getUserId());
		if (author == null) {
			return false;
		}
		for (BUser manager : userService.findManager(author)) {
			if (manager.getUserId().equals(user.getUserId())) {
				return true;
			}
		}
		return false;
	}

	private boolean isReviewed(BUser user, String communicationId) {
		return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM c_communication_review WHERE communication_id = ? AND user_id = ?", Integer.class,
				communicationId, user.getUserId()) > 0;
	}

	@Override
	public boolean showReviewFlag(BUser user, CCommunication communication) throws ServiceException {
		if (communication == null || Boolean.TRUE.equals(communication.getIsDelete())) {
			throw new ServiceException("NOT_EXIST", "拜访报告不存在");
		}
		if (!canSee(user, communication)) {
			throw new ServiceException("NO_RIGHT", "你没有查看该拜访报告的权限");
		}
		// The flag shows only to a reviewer who has not reviewed this report yet.
		return isReviewer(user, communication) && !isReviewed(user, communication.getId());
	}

	@Override
	public boolean haveReviewRight(BUser user, String communicationId) throws ServiceException {
		return isReviewer(user, getExisting(communicationId));
	}

	@Override
	public Map<String, Object> updateRead(BUser user, String[] ids) throws ServiceException {
		// Permission and repeat problems return a message in the map instead of throwing;
		// getExisting still throws NOT_EXIST.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("isSuccess", false);
		if (ids == null || ids.length == 0) {
			result.put("msg", "请选择需要审阅的拜访报告");
			return result;
		}
		// All ids are validated before any insert, so the first failure returns with no review
		// written.
		for (String id : ids) {
			CCommunication comm = getExisting(id);
			if (!isReviewer(user, comm)) {
				result.put("msg", "你没有审阅拜访报告【" + comm.getTheme() + "】的权限");
				return result;
			}
			if (isReviewed(user, id)) {
				result.put("msg", "拜访报告【" + comm.getTheme() + "】已经审阅过了");
				return result;
			}
		}
		// Repeated ids all pass isReviewed because nothing is inserted during validation; the set
		// keeps them to one review row each.
		for (String id : new LinkedHashSet<String>(Arrays.asList(ids))) {
			jdbcTemplate.update("INSERT INTO c_communication_review (id, communication_id, user_id, create_time) VALUES (?, ?, ?, ?)", newId(), id,
					user.getUserId(), new Timestamp(System.currentTimeMillis()));
		}
		result.put("isSuccess", true);
		result.put("msg", "审阅成功");
		return result;
	}

	@Override
	public List<CommunicationComment> findComment(BUser user, String commId) {
		CCommunication comm = StringUtils.isEmpty(commId) ? null : getEntityById(commId);
		if (!canSee(user, comm)) {
			return new ArrayList<CommunicationComment>();
		}
		// Soft-deleted comments are left out; the author name comes from b_user, oldest comment
		// first.
		return jdbcTemplate.query("SELECT c.*, u.name AS user_name FROM c_communication_comment c LEFT JOIN b_user u ON u.user_id = c.user_id"
				+ " WHERE c.comm_id = ? AND c.is_delete = FALSE ORDER BY c.create_time", new BeanPropertyRowMapper<CommunicationComment>(
				CommunicationComment.class), commId);
	}

	@Override
	public CCommunicationComment addComment(BUser user, CCommunicationComment comment) {
		// Returns null instead of throwing for blank content, a missing report id or a report the
		// user cannot see.
		if (comment == null || StringUtils.isBlank(comment.getContent()) || StringUtils.isEmpty(comment.getCommId())
				|| !canSee(user, getEntityById(comment.getCommId()))) {
			return null;
		}
		// Only commId and content come from the input; author, delete flag and time are set here.
		CCommunicationComment newComment = new CCommunicationComment();
		newComment.setCommId(comment.getCommId());
		newComment.setContent(comment.getContent());
		newComment.setUserId(user.getUserId());
		newComment.setIsDelete(false);
		newComment.setCreateTime(new Date());
		insert(newComment, "c_communication_comment", "id");
		return newComment;
	}

	@Override
	public CCommunicationComment getComment(String commentId) {
		List<CCommunicationComment> list = jdbcTemplate.query("SELECT * FROM c_communication_comment WHERE id = ? AND is_delete = FALSE",
				new BeanPropertyRowMapper<CCommunicationComment>(CCommunicationComment.class), commentId);
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public void deleteComment(String commentId) {
		// Soft delete; getComment then returns null for this id.
		jdbcTemplate.update("UPDATE c_communication_comment SET is_delete = TRUE WHERE id = ?", commentId);
	}

	@Override
	public List<CCommunication> findByDate(BUser user, Date startDate, Date endDate) {
		// The end date is made exclusive by adding a day: with start and end both at midnight of
		// the same day, the query covers that whole day. A time of day on endDate carries over to
		// the next day's bound.
		Calendar end = Calendar.getInstance();
		end.setTime(endDate);
		end.add(Calendar.DATE, 1);
		// Only the caller's own published, undeleted reports in the company, by date then start
		// time.
		return query("SELECT * FROM c_communication WHERE company_id = ? AND user_id = ? AND is_draft = FALSE AND is_delete = FALSE"
				+ " AND comm_time >= ? AND comm_time < ? ORDER BY comm_time, comm_start_time", user.getCompanyId(), user.getUserId(),
				new Timestamp(startDate.getTime()), new Timestamp(end.getTimeInMillis()));
	}
}
