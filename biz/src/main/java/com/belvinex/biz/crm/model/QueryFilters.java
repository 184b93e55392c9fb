package com.belvinex.biz.crm.model;

import com.appleframework.model.page.Pagination;

import java.io.Serializable;

/**
 * 列表查询条件
 */
public class QueryFilters implements Serializable {

	private static final long serialVersionUID = 1L;

	private Pagination page;

	public Pagination getPage() {
		return page;
	}

	public void setPage(Pagination page) {
		this.page = page;
	}
}
