package com.belvinex.biz.crm.model;

import com.belvinex.biz.crm.pojo.CContacts;

/**
 * 联系人及其客户的一行，标签以逗号分隔
 */
public class CustomerContacts extends CContacts {

	private static final long serialVersionUID = 1L;

	private String tags;

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}
}
