/*
 * Keeps the latest suite ticket for one suite key, together with the time it was last updated, as
 * a plain serializable bean.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 钉钉套件的票据（suite_ticket），钉钉每20分钟推送一次
 */
public class DingSuite implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String suiteKey;

	private String suiteTicket;

	/**
	 * Set separately from suiteTicket, so writers must set both together for the age of the ticket
	 * to be known.
	 */
	private Date updateTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSuiteKey() {
		return suiteKey;
	}

	public void setSuiteKey(String suiteKey) {
		this.suiteKey = suiteKey;
	}

	public String getSuiteTicket() {
		return suiteTicket;
	}

	public void setSuiteTicket(String suiteTicket) {
		this.suiteTicket = suiteTicket;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
}
