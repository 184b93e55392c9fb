/*
 * Adds the attachment list to a stored mail message for the detail view; the list stays null, not
 * empty, until set.
 */
package com.belvinex.biz.crm.model;

import com.belvinex.biz.crm.pojo.CEmailMessage;

import java.util.List;

/**
 * 邮件详情：邮件及其附件
 */
public class EmailMessageVO extends CEmailMessage {

	private static final long serialVersionUID = 1L;

	private List<Attachment> attachments;

	public List<Attachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<Attachment> attachments) {
		this.attachments = attachments;
	}
}
