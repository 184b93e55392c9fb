/*
 * Adds a pushed-to-user flag to a crawl-result row. As a Boolean it can be null as well as true or
 * false.
 */
package com.belvinex.biz.crm.model;

import com.belvinex.biz.crm.pojo.CCrawleResult;

/**
 * 抓取结果列表的一行
 */
public class CrawleResultVO extends CCrawleResult {

	private static final long serialVersionUID = 1L;

	/** 是否已推送给用户 */
	private Boolean isPush;

	public Boolean getIsPush() {
		return isPush;
	}

	public void setIsPush(Boolean isPush) {
		this.isPush = isPush;
	}
}
