/*
 * Tracks one received image file and its handling as a serializable bean. It keeps where the file
 * lives (fileName, filePath, url, plus a separate bakPath and bakName pair), the fromUser and
 * toUser ids, the linked userId and openId, a recognizeStr result, a free-text state and two
 * timestamps. The accessors store and return values unchanged, so keeping the path fields
 * consistent with state is up to the code that fills them.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 公众号中收到的名片图片
 */
public class WImage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String fileName;

	private String filePath;

	private String fromUser;

	private String toUser;

	private String url;

	private String userId;

	private String openId;

	private String bakPath;

	private String bakName;

	private String recognizeStr;

	/**
	 * A plain String rather than an enum, so any value is accepted and writers and readers must
	 * agree on the set they use.
	 */
	private String state;

	/**
	 * Separate from createTime, so the two can differ, and handelTime can stay null while
	 * createTime is set.
	 */
	private Date handelTime;

	private Date createTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFromUser() {
		return fromUser;
	}

	public void setFromUser(String fromUser) {
		this.fromUser = fromUser;
	}

	public String getToUser() {
		return toUser;
	}

	public void setToUser(String toUser) {
		this.toUser = toUser;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getBakPath() {
		return bakPath;
	}

	public void setBakPath(String bakPath) {
		this.bakPath = bakPath;
	}

	public String getBakName() {
		return bakName;
	}

	public void setBakName(String bakName) {
		this.bakName = bakName;
	}

	public String getRecognizeStr() {
		return recognizeStr;
	}

	public void setRecognizeStr(String recognizeStr) {
		this.recognizeStr = recognizeStr;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public Date getHandelTime() {
		return handelTime;
	}

	public void setHandelTime(Date handelTime) {
		this.handelTime = handelTime;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
