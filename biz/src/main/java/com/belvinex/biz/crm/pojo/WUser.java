/*
 * Holds one follower as a serializable bean in three groups of fields. The first is the profile
 * (openId, nickName, headImage, sex, location, language, unionid, remark). The second is the
 * subscription state with its two timestamps and the last query. The third is the bind fields,
 * naming a linked user, mobile and company. The accessors are plain, so nothing here keeps one
 * group consistent with another. The bind names and mobile are stored beside the ids as separate
 * strings, and nothing here updates them when the ids change.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 微信公众号的关注者，绑定的系统用户为 bindUserId
 */
public class WUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private String wuserId;

	private String openId;

	private String nickName;

	private String headImage;

	/**
	 * An Integer code rather than an enum; what each value means comes from whoever fills it, and
	 * null means unset.
	 */
	private Integer sex;

	private String city;

	private String country;

	private String province;

	private String language;

	private String unionid;

	private String remark;

	private Boolean isSubscribe;

	private Date subscribeTime;

	/**
	 * Stored apart from subscribeTime, so two subscription times can be held at once; the setters
	 * neither order nor compare them.
	 */
	private Date lastSubscribeTime;

	private String lastQueryType;

	/**
	 * Set independently of lastQueryType, and nothing here keeps the pair in step.
	 */
	private Date lastQueryTime;

	/**
	 * Setting this to null does not clear bindUserName, bindMobile, bindCompanyId or
	 * bindCompanyName, so code that unbinds a follower must clear each of them as well.
	 */
	private String bindUserId;

	private String bindUserName;

	private String bindMobile;

	private String bindCompanyId;

	private String bindCompanyName;

	public String getWuserId() {
		return wuserId;
	}

	public void setWuserId(String wuserId) {
		this.wuserId = wuserId;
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

	public Integer getSex() {
		return sex;
	}

	public void setSex(Integer sex) {
		this.sex = sex;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getUnionid() {
		return unionid;
	}

	public void setUnionid(String unionid) {
		this.unionid = unionid;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Boolean getIsSubscribe() {
		return isSubscribe;
	}

	public void setIsSubscribe(Boolean isSubscribe) {
		this.isSubscribe = isSubscribe;
	}

	public Date getSubscribeTime() {
		return subscribeTime;
	}

	public void setSubscribeTime(Date subscribeTime) {
		this.subscribeTime = subscribeTime;
	}

	public Date getLastSubscribeTime() {
		return lastSubscribeTime;
	}

	public void setLastSubscribeTime(Date lastSubscribeTime) {
		this.lastSubscribeTime = lastSubscribeTime;
	}

	public String getLastQueryType() {
		return lastQueryType;
	}

	public void setLastQueryType(String lastQueryType) {
		this.lastQueryType = lastQueryType;
	}

	public Date getLastQueryTime() {
		return lastQueryTime;
	}

	public void setLastQueryTime(Date lastQueryTime) {
		this.lastQueryTime = lastQueryTime;
	}

	public String getBindUserId() {
		return bindUserId;
	}

	public void setBindUserId(String bindUserId) {
		this.bindUserId = bindUserId;
	}

	public String getBindUserName() {
		return bindUserName;
	}

	public void setBindUserName(String bindUserName) {
		this.bindUserName = bindUserName;
	}

	public String getBindMobile() {
		return bindMobile;
	}

	public void setBindMobile(String bindMobile) {
		this.bindMobile = bindMobile;
	}

	public String getBindCompanyId() {
		return bindCompanyId;
	}

	public void setBindCompanyId(String bindCompanyId) {
		this.bindCompanyId = bindCompanyId;
	}

	public String getBindCompanyName() {
		return bindCompanyName;
	}

	public void setBindCompanyName(String bindCompanyName) {
		this.bindCompanyName = bindCompanyName;
	}
}
