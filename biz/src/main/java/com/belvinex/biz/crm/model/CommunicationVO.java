/*
 * Carries a visit report between form, page and export. The stored columns come from the parent
 * class, and this class adds text and display fields alongside them. getCreateByName returns the
 * parent's user name under a second property name, so code that asks for the reporter by that name
 * gets the same value.
 */
package com.belvinex.biz.crm.model;

import com.belvinex.biz.crm.pojo.CCommunication;

/**
 * 拜访报告的表单和显示：startTime、endTime 为 HH:mm，shareIds、shareNames 为分号分隔的参与人，customerSearchKey、contactsSearchKey 为没有选中时输入的名称，reviewNames 为已审阅的人，department 为报告人的部门
 */
public class CommunicationVO extends CCommunication {

	private static final long serialVersionUID = 1L;

	/**
	 * Times are plain HH:mm strings; no parsing or range check is done here.
	 */
	private String startTime;

	private String endTime;

	private String customerSearchKey;

	private String contactsSearchKey;

	private String shareIds;

	private String shareNames;

	/**
	 * Participants as an array, kept next to the semicolon-separated shareIds. These are
	 * independent fields: setting one does not update the other.
	 */
	private String[] shareArray;

	private String reviewNames;

	private String department;

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getCustomerSearchKey() {
		return customerSearchKey;
	}

	public void setCustomerSearchKey(String customerSearchKey) {
		this.customerSearchKey = customerSearchKey;
	}

	public String getContactsSearchKey() {
		return contactsSearchKey;
	}

	public void setContactsSearchKey(String contactsSearchKey) {
		this.contactsSearchKey = contactsSearchKey;
	}

	public String getShareIds() {
		return shareIds;
	}

	public void setShareIds(String shareIds) {
		this.shareIds = shareIds;
	}

	public String getShareNames() {
		return shareNames;
	}

	public void setShareNames(String shareNames) {
		this.shareNames = shareNames;
	}

	public String[] getShareArray() {
		return shareArray;
	}

	public void setShareArray(String[] shareArray) {
		this.shareArray = shareArray;
	}

	public String getReviewNames() {
		return reviewNames;
	}

	public void setReviewNames(String reviewNames) {
		this.reviewNames = reviewNames;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	/**
	 * 报告人（导出报表的列）
	 */
	public String getCreateByName() {
		// Reads the parent's user name. This class declares no field or setter for createByName,
		// so the value always follows the user name.
		return getUserName();
	}
}
