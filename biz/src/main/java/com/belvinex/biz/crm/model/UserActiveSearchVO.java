/*
 * Bundles the optional criteria for searching user activity records. They cover company and member
 * name text, the abandoned flag, a minimum number of inactive days and a join-time window. Every
 * field is a wrapper type, so null can mark a criterion that is not in use.
 */
package com.belvinex.biz.crm.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 用户活动记录的查询条件
 */
public class UserActiveSearchVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String companyName;

	private String name;

	/** 是否放弃 */
	private Boolean isDeadUser;

	/** 未活跃天数至少 */
	private Integer minUnActiveDay;

	/** 成员加入时间从 */
	private Date startTime;

	/** 成员加入时间到 */
	private Date endTime;

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getIsDeadUser() {
		return isDeadUser;
	}

	public void setIsDeadUser(Boolean isDeadUser) {
		this.isDeadUser = isDeadUser;
	}

	public Integer getMinUnActiveDay() {
		return minUnActiveDay;
	}

	public void setMinUnActiveDay(Integer minUnActiveDay) {
		this.minUnActiveDay = minUnActiveDay;
	}

	/**
	 * This and endTime bound the join time, and either end may be left null.
	 */
	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
}
