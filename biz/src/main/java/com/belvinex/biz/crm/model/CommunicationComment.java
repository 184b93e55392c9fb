/*
 * Adds the commenter's display name to a visit-report comment; every other column comes from the
 * parent class.
 */
package com.belvinex.biz.crm.model;

import com.belvinex.biz.crm.pojo.CCommunicationComment;

/**
 * 拜访报告评论的显示行：带评论人姓名
 */
public class CommunicationComment extends CCommunicationComment {

	private static final long serialVersionUID = 1L;

	private String userName;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
