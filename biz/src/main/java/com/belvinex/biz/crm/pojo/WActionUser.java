/*
 * Holds one participant's profile as a serializable bean: a String id, openId, nickName,
 * headImage, a subscription flag and createTime, all with plain accessors. No field is checked or
 * normalized, so nothing here prevents two records with the same openId.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 活动参与者（网页授权取得的微信资料）
 */
public class WActionUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private String actionUserId;

	private String openId;

	private String nickName;

	private String headImage;

	/**
	 * Boxed Boolean: null means the flag was never set, which differs from false when it is
	 * compared or unboxed.
	 */
	private Boolean isSubscribe;

	private Date createTime;

	public String getActionUserId() {
		return actionUserId;
	}

	public void setActionUserId(String actionUserId) {
		this.actionUserId = actionUserId;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getHeadImage() {
		return headImage;
	}

	public void setHeadImage(String headImage) {
		this.headImage = headImage;
	}

	public Boolean getIsSubscribe() {
		return isSubscribe;
	}

	public void setIsSubscribe(Boolean isSubscribe) {
		this.isSubscribe = isSubscribe;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
