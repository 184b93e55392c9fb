/*
 * Groups one user's targets for a single year: the year, the BUser they belong to, and a list of
 * Target entries, each naming a module and cycle.
 */
package com.belvinex.biz.crm.model;

import com.belvinex.biz.crm.pojo.BUser;
import java.io.Serializable;
import java.util.List;

/**
 * 用户一年的目标
 */
public class UserTarget implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * This is an Integer wrapper, so the year is null until set.
	 */
	private Integer year;

	private BUser user;

	private List<Target> targetList;

	public Integer getYear() {
		return year;
	}

	public void setYear(Integer year) {
		this.year = year;
	}

	public BUser getUser() {
		return user;
	}

	public void setUser(BUser user) {
		this.user = user;
	}

	public List<Target> getTargetList() {
		return targetList;
	}

	public void setTargetList(List<Target> targetList) {
		this.targetList = targetList;
	}
}
