/*
 * Stores one action record as a serializable bean: a String id, the actionData text and its
 * createTime. actionData is kept as an opaque string, and parsing it is left to callers.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 公众号活动记录（情人节图片等），活动内容为JSON
 */
public class WActionLog implements Serializable {

	private static final long serialVersionUID = 1L;

	private String actionLogId;

	private String actionData;

	private Date createTime;

	public String getActionLogId() {
		return actionLogId;
	}

	public void setActionLogId(String actionLogId) {
		this.actionLogId = actionLogId;
	}

	public String getActionData() {
		return actionData;
	}

	public void setActionData(String actionData) {
		this.actionData = actionData;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
