package com.belvinex.biz.crm.service;

import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.COpportunityTask;

import java.util.List;

/**
 * 商机的任务日程（每个用户自己的）
 */
public interface IOpportunityTaskService {

	/**
	 * 用户在该商机上最早截止的total个未完成任务，无权查看商机时为空
	 */
	List<COpportunityTask> findTopUnfinishTask(BUser user, String opportunityId, Integer total);

	/**
	 * 近期：未完成、截止日期不早于今天
	 */
	List<COpportunityTask> findRecentTask(String userId, String opportunityId);

	/**
	 * 逾期：未完成、截止日期早于今天
	 */
	List<COpportunityTask> findOverdueTask(String userId, String opportunityId);

	/**
	 * 已完成
	 */
	List<COpportunityTask> findFinishedTask(String userId, String opportunityId);

	/**
	 * 新增任务日程，需要有该商机的权限，否则抛出 IllegalStateException
	 */
	COpportunityTask createTask(BUser user, COpportunityTask task);
}
