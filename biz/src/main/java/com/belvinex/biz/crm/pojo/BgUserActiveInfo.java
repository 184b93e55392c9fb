/*
 * Holds one precomputed activity summary per user for the back office. It covers company and
 * registration details, contact and role, sign-up source and channel, login and activity counts,
 * last activity and inactive days, and the latest recall notes. The abandon decision sits here
 * too, with who made it and when. Most values are snapshots as of countTime, so they reflect the
 * data only at that moment.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 用户活动情况，由重新统计（reCount）从各应用保存的数据算出；是否放弃由运营设置
 */
public class BgUserActiveInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The summary's own row id, distinct from userId.
	 */
	private String id;

	/**
	 * The user this summary describes.
	 */
	private String userId;

	/**
	 * Both the company id and the name sit on this row, so a list can show the team without
	 * another lookup.
	 */
	private String companyId;

	private String companyName;

	/** 团队注册时间 */
	private Date regTime;

	private String name;

	private String mobile;

	private String email;

	private String roleName;

	/** 注册入口 */
	private String source;

	/** 来源 */
	private String channel;

	/** 来源详情 */
	private String channelDetail;

	/** 成员加入时间 */
	private Date userCreateTime;

	/**
	 * The last sign-in, kept apart from lastActiveTime below.
	 */
	private Date lastLoginTime;

	/**
	 * The counts are Integer wrappers, so a count that was never filled reads null rather than 0;
	 * unbox with care.
	 */
	private Integer loginCount;

	/** 新建的客户数 */
	private Integer customerCount;

	/** 写的拜访报告数 */
	private Integer communicationCount;

	/**
	 * The time of the latest activity, which lastActiveMsg describes in text.
	 */
	private Date lastActiveTime;

	/** 最后活动 */
	private String lastActiveMsg;

	/** 未活跃天数 */
	private Integer unActiveDay;

	/** 最近一次系统运营 */
	private String sysLastRecallMsg;

	/** 最近一次人工运营 */
	private String lastRecallMsg;

	/** 是否放弃 */
	private Boolean isDeadUser;

	/**
	 * A name, not an id, of whoever set the abandon flag.
	 */
	private String dropByName;

	/**
	 * The time that goes with dropByName for the abandon decision.
	 */
	private Date dropTime;

	/** 统计时间 */
	private Date countTime;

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

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public Date getRegTime() {
		return regTime;
	}

	public void setRegTime(Date regTime) {
		this.regTime = regTime;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getChannelDetail() {
		return channelDetail;
	}

	public void setChannelDetail(String channelDetail) {
		this.channelDetail = channelDetail;
	}

	public Date getUserCreateTime() {
		return userCreateTime;
	}

	public void setUserCreateTime(Date userCreateTime) {
		this.userCreateTime = userCreateTime;
	}

	public Date getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(Date lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public Integer getLoginCount() {
		return loginCount;
	}

	public void setLoginCount(Integer loginCount) {
		this.loginCount = loginCount;
	}

	public Integer getCustomerCount() {
		return customerCount;
	}

	public void setCustomerCount(Integer customerCount) {
		this.customerCount = customerCount;
	}

	public Integer getCommunicationCount() {
		return communicationCount;
	}

	public void setCommunicationCount(Integer communicationCount) {
		this.communicationCount = communicationCount;
	}

	public Date getLastActiveTime() {
		return lastActiveTime;
	}

	public void setLastActiveTime(Date lastActiveTime) {
		this.lastActiveTime = lastActiveTime;
	}

	public String getLastActiveMsg() {
		return lastActiveMsg;
	}

	public void setLastActiveMsg(String lastActiveMsg) {
		this.lastActiveMsg = lastActiveMsg;
	}

	/**
	 * An Integer wrapper; minUnActiveDay in UserActiveSearchVO is the criterion on the same
	 * quantity.
	 */
	public Integer getUnActiveDay() {
		return unActiveDay;
	}

	public void setUnActiveDay(Integer unActiveDay) {
		this.unActiveDay = unActiveDay;
	}

	public String getSysLastRecallMsg() {
		return sysLastRecallMsg;
	}

	public void setSysLastRecallMsg(String sysLastRecallMsg) {
		this.sysLastRecallMsg = sysLastRecallMsg;
	}

	public String getLastRecallMsg() {
		return lastRecallMsg;
	}

	public void setLastRecallMsg(String lastRecallMsg) {
		this.lastRecallMsg = lastRecallMsg;
	}

	/**
	 * Returns the wrapper, so null must be handled alongside false and true.
	 */
	public Boolean getIsDeadUser() {
		return isDeadUser;
	}

	public void setIsDeadUser(Boolean isDeadUser) {
		this.isDeadUser = isDeadUser;
	}

	public String getDropByName() {
		return dropByName;
	}

	public void setDropByName(String dropByName) {
		this.dropByName = dropByName;
	}

	public Date getDropTime() {
		return dropTime;
	}

	public void setDropTime(Date dropTime) {
		this.dropTime = dropTime;
	}

	/**
	 * This tells how fresh every computed field on the row is.
	 */
	public Date getCountTime() {
		return countTime;
	}

	public void setCountTime(Date countTime) {
		this.countTime = countTime;
	}
}
