/*
 * Lists one user's tasks on one customer in three groups: unfinished tasks due from today's
 * midnight on, unfinished tasks due before it, and finished tasks with the most recently finished
 * first. All three are plain queries bound to the same user and customer.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.pojo.CCustomerTask;
import com.belvinex.biz.crm.service.ICustomerTaskService;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * 客户的任务日程：截止时间只有日期，当天截止的任务算近期
 */
@Service("customerTaskService")
public class CustomerTaskServiceImpl extends BaseServiceImpl<CCustomerTask> implements ICustomerTaskService {

	public CustomerTaskServiceImpl() {
		super(CCustomerTask.class, "task_id");
	}

	@Override
	public List<CCustomerTask> findRecentTask(String userId, String customerId) {
		// Recent and overdue split the unfinished tasks at the same instant, so each task lands in
		// exactly one group. For example, at 15:30 a task at today 00:00 is recent and one from
		// yesterday is overdue.
		return query("SELECT * FROM c_customer_task WHERE user_id = ? AND customer_id = ? AND is_finish = FALSE AND task_time >= ? ORDER BY task_time",
				userId, customerId, today());
	}

	@Override
	public List<CCustomerTask> findOverdueTask(String userId, String customerId) {
		return query("SELECT * FROM c_customer_task WHERE user_id = ? AND customer_id = ? AND is_finish = FALSE AND task_time < ? ORDER BY task_time",
				userId, customerId, today());
	}

	@Override
	public List<CCustomerTask> findFinishedTask(String userId, String customerId) {
		return query("SELECT * FROM c_customer_task WHERE user_id = ? AND customer_id = ? AND is_finish = TRUE ORDER BY finish_time DESC",
				userId, customerId);
	}

	/**
	 * 今天零点
	 */
	private static Date today() {
		// Uses the default time zone and locale; all four time fields are zeroed.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
}
