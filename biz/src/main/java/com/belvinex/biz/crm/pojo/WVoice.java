/*
 * Tracks one voice message as a serializable bean: the mediaId and openId it came with, an amr
 * name and path pair, an mp3 name and path pair plus mp3Url, and createTime. The mp3 fields are
 * independent of the amr ones, so a record can hold the amr side while the mp3 fields are still
 * null.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 公众号语音：微信的语音文件（amr）及转换后上传到资源服务器的mp3
 */
public class WVoice implements Serializable {

	private static final long serialVersionUID = 1L;

	private String voiceId;

	private String mediaId;

	private String openId;

	private String amrName;

	private String amrPath;

	private String mp3Name;

	private String mp3Path;

	/**
	 * Separate from mp3Path; the path and the URL are each stored as given, and nothing here
	 * derives one from the other.
	 */
	private String mp3Url;

	private Date createTime;

	public String getVoiceId() {
		return voiceId;
	}

	public void setVoiceId(String voiceId) {
		this.voiceId = voiceId;
	}

	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getAmrName() {
		return amrName;
	}

	public void setAmrName(String amrName) {
		this.amrName = amrName;
	}

	public String getAmrPath() {
		return amrPath;
	}

	public void setAmrPath(String amrPath) {
		this.amrPath = amrPath;
	}

	public String getMp3Name() {
		return mp3Name;
	}

	public void setMp3Name(String mp3Name) {
		this.mp3Name = mp3Name;
	}

	public String getMp3Path() {
		return mp3Path;
	}

	public void setMp3Path(String mp3Path) {
		this.mp3Path = mp3Path;
	}

	public String getMp3Url() {
		return mp3Url;
	}

	public void setMp3Url(String mp3Url) {
		this.mp3Url = mp3Url;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
