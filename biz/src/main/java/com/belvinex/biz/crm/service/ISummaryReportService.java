/*
 * Lists, reads, adds, edits and deletes summary reports, and keeps each user's drafts by type.
 */
package com.belvinex.biz.crm.service;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.QueryFilters;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CSummaryReport;

import java.util.Map;

/**
 * 总结报告
 */
public interface ISummaryReportService {

	/**
	 * 用户可以查看的总结报告：自己的，管理员看全团队的，部门主管看部门成员的；keyword 按标题，type 按周期
	 */
	Pagination find(Pagination page, BUser user, QueryFilters queryFilters);

	void add(CSummaryReport summary, BUser user);

	/**
	 * Unlike getByUserAndId, this takes no user and so applies no visibility rule.
	 */
	CSummaryReport getEntityById(String id);

	/**
	 * 用户可以查看的总结报告，不存在或不能查看时为null
	 */
	CSummaryReport getByUserAndId(BUser user, String id);

	void updateEntitySelective(CSummaryReport summary);

	void delete(String id);

	/**
	 * Returns the user's drafts keyed by type; saveDraft writes the same drafts.
	 */
	Map<String, String> getDraft(BUser user);

	/**
	 * type selects which of the user's drafts is written.
	 */
	void saveDraft(BUser user, String type, String draft);
}
