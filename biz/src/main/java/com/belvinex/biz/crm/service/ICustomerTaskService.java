package com.belvinex.biz.crm.service;

import com.belvinex.biz.crm.pojo.CCustomerTask;

import java.util.List;

/**
 * 客户的任务日程
 */
public interface ICustomerTaskService {

	/**
	 * 近期：未完成、截止日期不早于今天
	 */
	List<CCustomerTask> findRecentTask(String userId, String customerId);

	/**
	 * 逾期：未完成、截止日期早于今天
	 */
	List<CCustomerTask> findOverdueTask(String userId, String customerId);

	/**
	 * 已完成
	 */
	List<CCustomerTask> findFinishedTask(String userId, String customerId);
}
