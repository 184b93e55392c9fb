/*
 * Records one to-do item with a deadline against an opportunity, owned by the user who created it,
 * plus its completion state and time. It is a plain serializable bean, and the setters store
 * values without checks.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 商机的任务日程（每个用户自己的）
 */
public class COpportunityTask implements Serializable {

	private static final long serialVersionUID = 1L;

	private String taskId;

	private String opportunityId;

	/** 任务内容 */
	private String task;

	/** 截止时间 */
	private Date taskTime;

	/**
	 * Nullable Boolean, set independently of finishTime. Nothing here clears finishTime when
	 * isFinish goes back to false, so callers must keep the two consistent.
	 */
	private Boolean isFinish;

	private Date finishTime;

	/** 创建任务的用户 */
	private String userId;

	private Date createTime;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getOpportunityId() {
		return opportunityId;
	}

	public void setOpportunityId(String opportunityId) {
		this.opportunityId = opportunityId;
	}

	public String getTask() {
		return task;
	}

	public void setTask(String task) {
		this.task = task;
	}

	public Date getTaskTime() {
		// Returns the stored deadline Date itself, not a copy.
		return taskTime;
	}

	public void setTaskTime(Date taskTime) {
		this.taskTime = taskTime;
	}

	public Boolean getIsFinish() {
		return isFinish;
	}

	public void setIsFinish(Boolean isFinish) {
		this.isFinish = isFinish;
	}

	public Date getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(Date finishTime) {
		this.finishTime = finishTime;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
