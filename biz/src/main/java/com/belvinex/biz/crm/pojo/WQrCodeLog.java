/*
 * Logs one scan as a serializable bean: the scanner's openId and wuserId, whether it subscribed, a
 * sceneType and sceneId, and createTime, all through plain accessors.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 扫描二维码的记录
 */
public class WQrCodeLog implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String openId;

	private String wuserId;

	/**
	 * Boxed Boolean; null is distinct from false.
	 */
	private Boolean isSubscribe;

	private String sceneType;

	/**
	 * A String here but an Integer in WQrCode, so joining a scan to its code means parsing or
	 * formatting one side, and a non-numeric value cannot match.
	 */
	private String sceneId;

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

	public String getWuserId() {
		return wuserId;
	}

	public void setWuserId(String wuserId) {
		this.wuserId = wuserId;
	}

	public Boolean getIsSubscribe() {
		return isSubscribe;
	}

	public void setIsSubscribe(Boolean isSubscribe) {
		this.isSubscribe = isSubscribe;
	}

	public String getSceneType() {
		return sceneType;
	}

	public void setSceneType(String sceneType) {
		this.sceneType = sceneType;
	}

	public String getSceneId() {
		return sceneId;
	}

	public void setSceneId(String sceneId) {
		this.sceneId = sceneId;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
