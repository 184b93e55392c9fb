/*
 * Queries every registered team, filtered by name, headcount and registration date, either one
 * page at a time or unpaged.
 */
package com.belvinex.biz.crm.service;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.CorporationVO;

import java.util.List;
import java.util.Map;

/**
 * 全部注册的团队
 */
public interface ICorporationService {

	/**
	 * 条件：companyName（模糊）、startNum/endNum（团队人数，Integer）、startTime/endTime（注册日期yyyy-MM-dd，含）
	 */
	Pagination findSysAllCompany(Map<String, Object> param, Pagination page);

	/**
	 * Takes the same filter keys as the paged overload but returns every match in one list.
	 */
	List<CorporationVO> findSysAllCompany(Map<String, Object> param);
}
