/*
 * Maps a userId to one QR code record as a serializable bean: an Integer sceneId, the qrUrl and an
 * imageUrl. WQrCodeLog stores its sceneId as a String, so matching the two needs a conversion.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;

/**
 * 用户的关注公众号带参数二维码
 */
public class WQrCode implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String userId;

	private Integer sceneId;

	private String qrUrl;

	private String imageUrl;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Integer getSceneId() {
		return sceneId;
	}

	public void setSceneId(Integer sceneId) {
		this.sceneId = sceneId;
	}

	public String getQrUrl() {
		return qrUrl;
	}

	public void setQrUrl(String qrUrl) {
		this.qrUrl = qrUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
