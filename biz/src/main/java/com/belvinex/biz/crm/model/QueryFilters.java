/*
 * Bundles the inputs of a list query into one serializable object: framework paging, the tab
 * selector, the keyword, tag and type filters, and a nested ReportFilter for report screens. Each
 * field is independent of the others and is never given a default here. Any filter the caller
 * leaves unset therefore arrives as null.
 */
package com.belvinex.biz.crm.model;

import com.appleframework.model.page.Pagination;

import java.io.Serializable;

/**
 * 列表查询条件：分页、页签（all 全部, mine 我负责的, share 我参与的）、关键字、标签、类型，报表的筛选
 */
public class QueryFilters implements Serializable {

	private static final long serialVersionUID = 1L;

	private Pagination page;

	private String tab;

	private String keyword;

	private String tag;

	private String type;

	private ReportFilter reportFilter;

	public Pagination getPage() {
		return page;
	}

	public void setPage(Pagination page) {
		this.page = page;
	}

	public String getTab() {
		return tab;
	}

	public void setTab(String tab) {
		this.tab = tab;
	}

	public String getKeyword() {
		return keyword;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public ReportFilter getReportFilter() {
		return reportFilter;
	}

	public void setReportFilter(ReportFilter reportFilter) {
		this.reportFilter = reportFilter;
	}
}
