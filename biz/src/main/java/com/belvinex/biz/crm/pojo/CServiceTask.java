/*
 * Records one task with a deadline under an after-sales service record. It names both the user who
 * does the task and the user who created it, and it also carries the service title and the
 * company. It is a serializable bean with unchecked setters. Completion is held in isFinish and
 * finishTime, which are set separately.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 售后服务记录的任务日程（每个用户自己的）
 */
public class CServiceTask implements Serializable {

	private static final long serialVersionUID = 1L;

	private String taskId;

	private String companyId;

	/**
	 * Points to the parent CService through its serviceId. The serviceName beside it is a copy of
	 * that record's title and is not refreshed here.
	 */
	private String serviceId;

	/** 售后的主题 */
	private String serviceName;

	/** 任务内容 */
	private String task;

	/** 截止时间 */
	private Date taskTime;

	/**
	 * Nullable Boolean, so unboxing null throws NullPointerException. Nothing clears finishTime
	 * when this flag is set back to false.
	 */
	private Boolean isFinish;

	private Date finishTime;

	/** 执行任务的用户 */
	private String taskUserId;

	/**
	 * Display name set beside taskUserId. The user who does the task and the user who created it
	 * can be the same person or different people.
	 */
	private String taskUserName;

	/** 创建任务的用户 */
	private String createById;

	private String createByName;

	private Date createTime;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getTask() {
		return task;
	}

	public void setTask(String task) {
		this.task = task;
	}

	public Date getTaskTime() {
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

	public String getTaskUserId() {
		return taskUserId;
	}

	public void setTaskUserId(String taskUserId) {
		this.taskUserId = taskUserId;
	}

	public String getTaskUserName() {
		return taskUserName;
	}

	public void setTaskUserName(String taskUserName) {
		this.taskUserName = taskUserName;
	}

	public String getCreateById() {
		return createById;
	}

	public void setCreateById(String createById) {
		this.createById = createById;
	}

	public String getCreateByName() {
		return createByName;
	}

	public void setCreateByName(String createByName) {
		this.createByName = createByName;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
