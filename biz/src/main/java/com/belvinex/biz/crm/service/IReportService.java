package com.belvinex.biz.crm.service;

import com.belvinex.biz.crm.model.ReprotView;

import java.util.List;

/**
 * 团队报表：按成员统计模块（type: customer, contacts, communication, opportunity, service）的记录数
 */
public interface IReportService {

	/**
	 * 本周新增，每个成员一行
	 */
	List<ReprotView> weekSumGroupByEmp(String companyId, String type);

	/**
	 * 本月新增，每个成员一行
	 */
	List<ReprotView> monthSumGroupByEmp(String companyId, String type);

	/**
	 * 全部，每个成员一行
	 */
	List<ReprotView> sumGroupByEmp(String companyId, String type);

	/**
	 * 各模块每个成员本周、本月和全部的数量
	 */
	List<ReprotView> reportList(String companyId);
}
