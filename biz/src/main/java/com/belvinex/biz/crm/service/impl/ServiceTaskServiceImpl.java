/*
 * Stores and lists the follow-up tasks attached to one after-sales service record for one user.
 * The finders split that user's tasks for the record by is_finish, and by task_time against
 * today(), so an unfinished task appears in exactly one of the recent or overdue lists. addEntity
 * checks view rights through the injected service-record service before inserting.
 * changeTaskStatus only touches a row that belongs to the given user.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.pojo.CService;
import com.belvinex.biz.crm.pojo.CServiceTask;
import com.belvinex.biz.crm.service.IServiceService;
import com.belvinex.biz.crm.service.IServiceTaskService;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
 * 售后服务记录的任务日程：截止时间只有日期，当天截止的任务算近期
 */
@Service("serviceTaskService")
public class ServiceTaskServiceImpl extends BaseServiceImpl<CServiceTask> implements IServiceTaskService {

	@Resource
	private IServiceService serviceService;

	public ServiceTaskServiceImpl() {
		super(CServiceTask.class, "task_id");
	}

	@Override
	public List<CServiceTask> findRecentTask(String userId, String serviceId) {
		return query("SELECT * FROM c_service_task WHERE task_user_id = ? AND service_id = ? AND is_finish = FALSE AND task_time >= ? ORDER BY task_time",
				userId, serviceId, OpportunityTaskServiceImpl.today());
	}

	@Override
	public List<CServiceTask> findOverdueTask(String userId, String serviceId) {
		return query("SELECT * FROM c_service_task WHERE task_user_id = ? AND service_id = ? AND is_finish = FALSE AND task_time < ? ORDER BY task_time",
				userId, serviceId, OpportunityTaskServiceImpl.today());
	}

	@Override
	public List<CServiceTask> findFinishedTask(String userId, String serviceId) {
		return query("SELECT * FROM c_service_task WHERE task_user_id = ? AND service_id = ? AND is_finish = TRUE ORDER BY finish_time DESC",
				userId, serviceId);
	}

	@Override
	public List<CServiceTask> findTopRecentTask(String userId, String serviceId, Integer total) {
		// Same filter as findRecentTask, with LIMIT bound to total, so a total of 3 returns the
		// three earliest unfinished tasks due today or later.
		return query("SELECT * FROM c_service_task WHERE task_user_id = ? AND service_id = ? AND is_finish = FALSE AND task_time >= ?"
				+ " ORDER BY task_time LIMIT ?", userId, serviceId, OpportunityTaskServiceImpl.today(), total);
	}

	@Override
	public void addEntity(CServiceTask task) {
		boolean haveRight;
		try {
			// A ServiceException from the rights check counts as a denial, so both outcomes end in
			// IllegalStateException.
			haveRight = serviceService.haveLookRight(task.getTaskUserId(), task.getServiceId());
		} catch (ServiceException e) {
			haveRight = false;
		}
		if (!haveRight) {
			throw new IllegalStateException("用户权限不足");
		}
		if (StringUtils.isBlank(task.getServiceName())) {
			// The name is copied from the service record's title only when the caller left it
			// blank.
			CService service = serviceService.getEntityById(task.getServiceId());
			task.setServiceName(service.getTitle());
		}
		// Caller-supplied id, finish state and creation time are overwritten, so every new task
		// starts unfinished and carries the current creation time.
		task.setTaskId(null);
		task.setIsFinish(false);
		task.setFinishTime(null);
		task.setCreateTime(new Date());
		super.addEntity(task);
	}

	@Override
	public void changeTaskStatus(String userId, String taskId, boolean isFinish) {
		// finish_time is set to now when a task is finished and cleared to NULL when it is
		// reopened; the task_user_id condition means another user's taskId updates no row.
		jdbcTemplate.update("UPDATE c_service_task SET is_finish = ?, finish_time = ? WHERE task_id = ? AND task_user_id = ?", isFinish,
				isFinish ? new Date() : null, taskId, userId);
	}
}
