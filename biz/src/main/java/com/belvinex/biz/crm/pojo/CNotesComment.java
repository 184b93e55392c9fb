/*
 * Represents one comment on a work log, linked to the log by noteId, with its author, text,
 * soft-delete flag and creation time. It is a plain serializable bean with getter and setter
 * pairs.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 工作日志的评论；noteId 为日志编号
 */
public class CNotesComment implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String noteId;

	private String userId;

	private String content;

	/**
	 * Nullable Boolean, so callers must test for null before unboxing; unboxing null throws
	 * NullPointerException.
	 */
	private Boolean isDelete;

	private Date createTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNoteId() {
		return noteId;
	}

	public void setNoteId(String noteId) {
		this.noteId = noteId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Boolean getIsDelete() {
		return isDelete;
	}

	public void setIsDelete(Boolean isDelete) {
		this.isDelete = isDelete;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
