/*
 * Total pages round up, so 41 rows at 20 a page give 3, and a page size of zero or less gives 0.
 */
package com.appleframework.model.page;

import java.io.Serializable;
import java.util.List;

/**
 * Stand-in for the appleframework page: page number and size in, total count and rows out.
 */
public class Pagination implements Serializable {

	private static final long serialVersionUID = 1L;

	private long pageNo = 1;
	private long pageSize = 20;
	private long totalCount;
	@SuppressWarnings("rawtypes")
	private List list;

	public Pagination() {
	}

	public Pagination(long pageNo, long pageSize) {
		this.pageNo = pageNo;
		this.pageSize = pageSize;
	}

	public long getPageNo() {
		return pageNo;
	}

	public void setPageNo(long pageNo) {
		this.pageNo = pageNo;
	}

	public long getPageSize() {
		return pageSize;
	}

	public void setPageSize(long pageSize) {
		this.pageSize = pageSize;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

	public long getTotalPage() {
		return pageSize <= 0 ? 0 : (totalCount + pageSize - 1) / pageSize;
	}

	@SuppressWarnings("rawtypes")
	public List getList() {
		return list;
	}

	@SuppressWarnings("rawtypes")
	public void setList(List list) {
		this.list = list;
	}
}
