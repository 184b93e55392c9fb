/*
 * Carries one year together with a list of user ids; both are reference types, so they stay null
 * until set, and the fixed serialVersionUID keeps the serialized form stable.
 */
package com.belvinex.saas.crm.vo;

import java.io.Serializable;
import java.util.List;

/**
 * 批量删除成员目标：年份和成员
 */
public class DelUserTargetVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer year;

	private List<String> userIdList;

	public Integer getYear() {
		return year;
	}

	public void setYear(Integer year) {
		this.year = year;
	}

	public List<String> getUserIdList() {
		return userIdList;
	}

	public void setUserIdList(List<String> userIdList) {
		this.userIdList = userIdList;
	}
}
