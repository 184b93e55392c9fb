package com.belvinex.biz.crm.service;

import com.belvinex.biz.crm.pojo.CServiceTask;

import java.util.List;

/**
 * 售后服务记录的任务日程（每个用户自己的）
 */
public interface IServiceTaskService {

	/**
	 * 近期：未完成、截止日期不早于今天
	 */
	List<CServiceTask> findRecentTask(String userId, String serviceId);

	/**
	 * 逾期：未完成、截止日期早于今天
	 */
	List<CServiceTask> findOverdueTask(String userId, String serviceId);

	/**
	 * 已完成
	 */
	List<CServiceTask> findFinishedTask(String userId, String serviceId);

	/**
	 * 最早截止的total个近期任务
	 */
	List<CServiceTask> findTopRecentTask(String userId, String serviceId, Integer total);

	/**
	 * 新增任务日程：执行人 taskUserId 需要有该售后的权限，否则抛出 IllegalStateException
	 */
	void addEntity(CServiceTask task);

	/**
	 * 标记用户自己的任务已完成或未完成
	 */
	void changeTaskStatus(String userId, String taskId, boolean isFinish);
}
