/*
 * Records one message push as a serializable bean: the target openId, pushType, title, url,
 * content, when it was pushed, its outcome (pushResult with resultMsg) and createTime. All
 * accessors are plain, so the result fields hold whatever the writing code stored.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 推送给关注者的消息记录
 */
public class WPushHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String openId;

	private String pushType;

	private String title;

	private String url;

	private String content;

	/**
	 * Kept apart from createTime, so a record can exist while its push time is still null.
	 */
	private Date pushTime;

	/**
	 * An Integer code rather than a Boolean; what each value means is decided by whoever writes
	 * it, and null stays distinct from any code.
	 */
	private Integer pushResult;

	private String resultMsg;

	private Date createTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getPushType() {
		return pushType;
	}

	public void setPushType(String pushType) {
		this.pushType = pushType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getPushTime() {
		return pushTime;
	}

	public void setPushTime(Date pushTime) {
		this.pushTime = pushTime;
	}

	public Integer getPushResult() {
		return pushResult;
	}

	public void setPushResult(Integer pushResult) {
		this.pushResult = pushResult;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
