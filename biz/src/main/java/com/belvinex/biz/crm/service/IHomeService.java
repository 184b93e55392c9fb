package com.belvinex.biz.crm.service;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.OperateLog;
import com.belvinex.biz.crm.model.TotalCount;

import java.util.List;

/**
 * 首页
 */
public interface IHomeService {

	/**
	 * 用户在一段时间内添加的客户、联系人、拜访报告、商机、售后的数量和该周期的目标
	 * @param interval thisWeek, lastWeek, thisMonth, lastMonth
	 */
	List<TotalCount> findTotalCount(String userId, String interval);

	/**
	 * 用户今天到期未完成的客户和联系人任务，每行为 taskId, task, taskTime, moduleType, dataId
	 */
	Pagination findTodayTask(Pagination page, String userId);

	/**
	 * 最新动态：自己的，管理员看全团队的，部门主管看部门成员的
	 */
	List<OperateLog> findOperateLog(String userId);
}
