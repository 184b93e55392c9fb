/*
 * Records one recommendation of a crawled company to a user: who receives it and for which of
 * their customers, the recommended company's details, how and by whom it was pushed, whether and
 * when the user opened it, and the user's feedback. The fields are independent; the class neither
 * derives getTime from isGet nor checks that the feedback flags agree.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 推荐给用户的客户（抓取结果中的一家公司），用户在公众号的推送详情页查看
 */
public class CCustomerPush implements Serializable {

	private static final long serialVersionUID = 1L;

	private String pushId;

	/** 接收用户的团队 */
	private String companyId;

	/** 接收推送的用户（客户的负责人） */
	private String forUserId;

	/**
	 * forUserName and forCustomerName are name copies next to their ids, and they hold only what
	 * the caller sets.
	 */
	private String forUserName;

	/** 按此客户抓取和推荐 */
	private String forCustomerId;

	private String forCustomerName;

	/** 推荐的抓取结果 */
	private String resultId;

	/** 推荐的公司名称 */
	private String customerName;

	/**
	 * The company details below are stored on the push itself, so later changes to the crawl
	 * result are not reflected here unless the caller copies them again.
	 */
	private String contactsName;

	private String phone;

	private String address;

	private String industry;

	/** SYSTEM 系统推荐，PERSON 后台人工推送 */
	private String pushType;

	/** 推送的后台用户 */
	private String pushUserId;

	/**
	 * Nothing here makes pushUserId or pushUserName depend on pushType; they are stored whatever
	 * the type.
	 */
	private String pushUserName;

	private Date pushTime;

	/** 用户是否已查看 */
	private Boolean isGet;

	/**
	 * Set independently of isGet, so a caller marking a push as viewed must set both for them to
	 * agree.
	 */
	private Date getTime;

	/** 用户的反馈：有用、不关心、不需要的原因 */
	private Boolean isUsefull;

	/**
	 * isUsefull and isCareless are separate nullable flags, and nothing here stops both from being
	 * true at once.
	 */
	private Boolean isCareless;

	/**
	 * Free text; stays null unless set.
	 */
	private String reason;

	public String getPushId() {
		return pushId;
	}

	public void setPushId(String pushId) {
		this.pushId = pushId;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getForUserId() {
		return forUserId;
	}

	public void setForUserId(String forUserId) {
		this.forUserId = forUserId;
	}

	public String getForUserName() {
		return forUserName;
	}

	public void setForUserName(String forUserName) {
		this.forUserName = forUserName;
	}

	public String getForCustomerId() {
		return forCustomerId;
	}

	public void setForCustomerId(String forCustomerId) {
		this.forCustomerId = forCustomerId;
	}

	public String getForCustomerName() {
		return forCustomerName;
	}

	public void setForCustomerName(String forCustomerName) {
		this.forCustomerName = forCustomerName;
	}

	public String getResultId() {
		return resultId;
	}

	public void setResultId(String resultId) {
		this.resultId = resultId;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getContactsName() {
		return contactsName;
	}

	public void setContactsName(String contactsName) {
		this.contactsName = contactsName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getIndustry() {
		return industry;
	}

	public void setIndustry(String industry) {
		this.industry = industry;
	}

	public String getPushType() {
		return pushType;
	}

	public void setPushType(String pushType) {
		this.pushType = pushType;
	}

	public String getPushUserId() {
		return pushUserId;
	}

	public void setPushUserId(String pushUserId) {
		this.pushUserId = pushUserId;
	}

	public String getPushUserName() {
		return pushUserName;
	}

	public void setPushUserName(String pushUserName) {
		this.pushUserName = pushUserName;
	}

	public Date getPushTime() {
		return pushTime;
	}

	public void setPushTime(Date pushTime) {
		this.pushTime = pushTime;
	}

	public Boolean getIsGet() {
		return isGet;
	}

	public void setIsGet(Boolean isGet) {
		this.isGet = isGet;
	}

	/**
	 * Named getGetTime because the field is getTime, so bean tools see a property called getTime.
	 */
	public Date getGetTime() {
		return getTime;
	}

	public void setGetTime(Date getTime) {
		this.getTime = getTime;
	}

	public Boolean getIsUsefull() {
		return isUsefull;
	}

	public void setIsUsefull(Boolean isUsefull) {
		this.isUsefull = isUsefull;
	}

	public Boolean getIsCareless() {
		return isCareless;
	}

	public void setIsCareless(Boolean isCareless) {
		this.isCareless = isCareless;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
