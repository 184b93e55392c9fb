/*
 * Holds one user's identity, source and last login, plus a map of weekly action counts for the
 * year.
 */
package com.belvinex.biz.crm.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * 用户每周的行为数：weekMap 为 week1..week52 → 当年该周的行为数（登录、新建客户、写拜访报告）
 */
public class UserAction implements Serializable {

	private static final long serialVersionUID = 1L;

	private String userId;

	private String companyName;

	private String name;

	private String mobile;

	private String source;

	/** 最后登录时间 */
	private Date loginTime;

	/**
	 * Keys are strings, not week numbers, so a lookup must build the same key text. Map.get
	 * returns null, not 0, for a week with no entry. The setter stores the caller's map itself, so
	 * later changes to that map show through here.
	 */
	private Map<String, Integer> weekMap;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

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

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public Date getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(Date loginTime) {
		this.loginTime = loginTime;
	}

	public Map<String, Integer> getWeekMap() {
		return weekMap;
	}

	public void setWeekMap(Map<String, Integer> weekMap) {
		this.weekMap = weekMap;
	}
}
