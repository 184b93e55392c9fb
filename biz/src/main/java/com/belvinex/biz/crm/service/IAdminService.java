package com.belvinex.biz.crm.service;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.pojo.LogAnalysis;

import java.util.List;

/**
 * 网站访问日志的统计
 */
public interface IAdminService {

	/**
	 * 按天统计访问日志和注册的团队，日期为yyyy-MM-dd（含），为空时不限
	 */
	List<LogAnalysis> visitLogReport(String startDate, String endDate);

	/**
	 * 期间内注册的团队（CorporationVO）
	 */
	Pagination findCompany(String startDate, String endDate, Pagination page);
}
