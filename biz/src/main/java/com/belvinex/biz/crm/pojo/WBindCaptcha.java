/*
 * Ties an openId to a userId, a mobile and a captch value with a createTime, as a serializable
 * bean with plain accessors. The class does no comparison or timing itself, so any time window has
 * to be measured by callers from createTime.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 扫码绑定的短信验证码，每个关注者一条
 */
public class WBindCaptcha implements Serializable {

	private static final long serialVersionUID = 1L;

	private String openId;

	private String userId;

	private String mobile;

	private String captch;

	private Date createTime;

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getCaptch() {
		return captch;
	}

	public void setCaptch(String captch) {
		this.captch = captch;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
