/*
 * Manages summary reports: paged listing and single lookup limited to what the user may see,
 * creation, editing, soft deletion and per-user drafts. Listing and lookup start their WHERE
 * clause with visibleCondition, which receives args before the keyword, cycle or id values are
 * added. Each change writes an operation log entry of type "summary". Deletion only sets
 * is_delete, and getEntityById then filters the row out.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.QueryFilters;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CSummaryReport;
import com.belvinex.biz.crm.service.ISummaryReportService;
import com.belvinex.biz.crm.service.IUserService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service("summaryReportService")
public class SummaryReportServiceImpl extends BaseServiceImpl<CSummaryReport> implements ISummaryReportService {

	@Resource
	private IUserService userService;

	public SummaryReportServiceImpl() {
		super(CSummaryReport.class, "id");
	}

	@Override
	public Pagination find(Pagination page, BUser user, QueryFilters queryFilters) {
		List<Object> args = new ArrayList<Object>();
		String sql = "SELECT * FROM c_summary_report WHERE " + visibleCondition(user, "user_id", "id", "SELECT id FROM c_summary_report WHERE user_id = ?", args);
		if (queryFilters != null && StringUtils.isNotEmpty(queryFilters.getKeyword())) {
			sql += " AND title LIKE ?";
			// A keyword such as "plan" becomes the pattern "%plan%" and matches anywhere in the
			// title.
			args.add("%" + queryFilters.getKeyword() + "%");
		}
		if (queryFilters != null && StringUtils.isNotEmpty(queryFilters.getType())) {
			// The filter's type value is matched against the report's cycle column.
			sql += " AND cycle = ?";
			args.add(queryFilters.getType());
		}
		return findPage(page, sql + " ORDER BY create_time DESC", args.toArray());
	}

	/**
	 * 未删除的总结报告
	 */
	@Override
	public CSummaryReport getEntityById(String id) {
		return findOne("SELECT * FROM c_summary_report WHERE id = ? AND is_delete = FALSE", id);
	}

	@Override
	public CSummaryReport getByUserAndId(BUser user, String id) {
		List<Object> args = new ArrayList<Object>();
		String sql = "SELECT * FROM c_summary_report WHERE " + visibleCondition(user, "user_id", "id", "SELECT id FROM c_summary_report WHERE user_id = ?", args)
				+ " AND id = ?";
		args.add(id);
		return findOne(sql, args.toArray());
	}

	@Override
	public void add(CSummaryReport summary, BUser user) {
		// Owner, company, author name, deleted flag and creation time come from the current user
		// and the clock, and override whatever the client sent.
		summary.setId(null);
		summary.setCompanyId(user.getCompanyId());
		summary.setUserId(user.getUserId());
		summary.setUserName(user.getName());
		summary.setIsDelete(false);
		summary.setCreateTime(new Date());
		addEntity(summary);
		// The log entry uses summary.getId() as read after addEntity.
		addOperateLog(user, "summary", summary.getId(), "添加了总结报告【" + summary.getTitle() + "】");
	}

	/**
	 * 修改后记一条报告人的动态
	 */
	@Override
	public void updateEntitySelective(CSummaryReport summary) {
		super.updateEntitySelective(summary);
		// The row is read again after the selective update, so the log uses the stored title and
		// the report's owner rather than the possibly partial argument; a missing or deleted row
		// gets no log.
		CSummaryReport updated = getEntityById(summary.getId());
		if (updated != null) {
			addOperateLog(userService.getById(updated.getUserId()), "summary", updated.getId(), "修改了总结报告【" + updated.getTitle() + "】");
		}
	}

	@Override
	public void delete(String id) {
		// The report is read before the soft delete because getEntityById skips deleted rows, and
		// its title and owner are needed for the log.
		CSummaryReport summary = getEntityById(id);
		jdbcTemplate.update("UPDATE c_summary_report SET is_delete = TRUE WHERE id = ?", id);
		addOperateLog(userService.getById(summary.getUserId()), "summary", id, "删除了总结报告【" + summary.getTitle() + "】");
	}

	@Override
	public Map<String, String> getDraft(BUser user) {
		// Drafts for this module are kept under the "SUMMARY" category; saveDraft passes the
		// caller's type within that category.
		return findDrafts(user, "SUMMARY");
	}

	@Override
	public void saveDraft(BUser user, String type, String draft) {
		saveDraft(user, "SUMMARY", type, draft);
	}
}
