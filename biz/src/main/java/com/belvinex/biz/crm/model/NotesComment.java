/*
 * Adds the commenter's display name to a work-log comment; the stored columns come from the parent
 * class.
 */
package com.belvinex.biz.crm.model;

import com.belvinex.biz.crm.pojo.CNotesComment;

/**
 * 工作日志评论的显示行：带评论人姓名
 */
public class NotesComment extends CNotesComment {

	private static final long serialVersionUID = 1L;

	private String userName;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
