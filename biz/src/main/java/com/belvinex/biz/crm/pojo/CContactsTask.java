/*
 * Holds one to-do item on a contact as a plain bean: its text, due time, finished flag, the
 * creating user and when it was made.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 联系人的任务日程
 */
public class CContactsTask implements Serializable {

	private static final long serialVersionUID = 1L;

	private String taskId;

	private String contactsId;

	/** 任务内容 */
	private String task;

	/** 截至时间 */
	private Date taskTime;

	/** 是否已完成 */
	private Boolean isFinish;

	/** 创建人 */
	private String userId;

	/**
	 * Display name of the creator kept next to userId; nothing here keeps the two in step.
	 */
	private String userName;

	/**
	 * createTime records when the task was made, separate from the due time in taskTime.
	 */
	private Date createTime;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getContactsId() {
		return contactsId;
	}

	public void setContactsId(String contactsId) {
		this.contactsId = contactsId;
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

	/**
	 * May return null as well as true or false, so handle null before unboxing.
	 */
	public Boolean getIsFinish() {
		return isFinish;
	}

	public void setIsFinish(Boolean isFinish) {
		this.isFinish = isFinish;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
