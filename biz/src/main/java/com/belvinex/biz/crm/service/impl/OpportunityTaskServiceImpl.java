/*
 * Serves the tasks attached to opportunities, each list scoped to one user and one opportunity.
 * Recent and overdue lists split unfinished tasks at midnight of the current day, computed by
 * today(). Creation and the top-N list first confirm through the opportunity service that the user
 * can see the opportunity.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.COpportunityTask;
import com.belvinex.biz.crm.service.IOpportunityService;
import com.belvinex.biz.crm.service.IOpportunityTaskService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * 商机的任务日程：截止时间只有日期，当天截止的任务算近期
 */
@Service("opportunityTaskService")
public class OpportunityTaskServiceImpl extends BaseServiceImpl<COpportunityTask> implements IOpportunityTaskService {

	@Resource
	private IOpportunityService opportunityService;

	public OpportunityTaskServiceImpl() {
		super(COpportunityTask.class, "task_id");
	}

	@Override
	public List<COpportunityTask> findTopUnfinishTask(BUser user, String opportunityId, Integer total) {
		// An opportunity the user cannot see yields an empty list rather than an error.
		if (opportunityService.getByUserAndId(user, opportunityId) == null) {
			return new ArrayList<COpportunityTask>();
		}
		// Earliest task_time first; total becomes the LIMIT value.
		return query("SELECT * FROM c_opportunity_task WHERE opportunity_id = ? AND user_id = ? AND is_finish = FALSE ORDER BY task_time LIMIT ?",
				opportunityId, user.getUserId(), total);
	}

	@Override
	public List<COpportunityTask> findRecentTask(String userId, String opportunityId) {
		// A task dated today has task_time at or after midnight, so it counts as recent, not
		// overdue: at 15:00 a task stored as today 00:00 still satisfies task_time >= today().
		return query("SELECT * FROM c_opportunity_task WHERE user_id = ? AND opportunity_id = ? AND is_finish = FALSE AND task_time >= ?"
				+ " ORDER BY task_time", userId, opportunityId, today());
	}

	@Override
	public List<COpportunityTask> findOverdueTask(String userId, String opportunityId) {
		// Strictly before midnight today, the complement of the recent list among unfinished
		// tasks.
		return query("SELECT * FROM c_opportunity_task WHERE user_id = ? AND opportunity_id = ? AND is_finish = FALSE AND task_time < ?"
				+ " ORDER BY task_time", userId, opportunityId, today());
	}

	@Override
	public List<COpportunityTask> findFinishedTask(String userId, String opportunityId) {
		return query("SELECT * FROM c_opportunity_task WHERE user_id = ? AND opportunity_id = ? AND is_finish = TRUE ORDER BY finish_time DESC",
				userId, opportunityId);
	}

	@Override
	public COpportunityTask createTask(BUser user, COpportunityTask task) {
		// Throws IllegalStateException when the user cannot see the opportunity.
		if (opportunityService.getByUserAndId(user, task.getOpportunityId()) == null) {
			throw new IllegalStateException("用户权限不足");
		}
		// Clears id and finish state so the new task starts unfinished and is owned by the caller,
		// whatever the input held.
		task.setTaskId(null);
		task.setUserId(user.getUserId());
		task.setIsFinish(false);
		task.setFinishTime(null);
		task.setCreateTime(new Date());
		addEntity(task);
		return task;
	}

	/**
	 * 今天零点
	 */
	static Date today() {
		// Uses the JVM default time zone; only the time of day is reset, the date stays today.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
}
