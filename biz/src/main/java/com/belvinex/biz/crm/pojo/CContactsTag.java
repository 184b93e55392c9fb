/*
 * Holds one tag string for one contact, together with when it was created.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 联系人的标签
 */
public class CContactsTag implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String contactsId;

	/**
	 * Stored as given, with no trimming, case folding or length check here, so "VIP" and "vip"
	 * stay different values.
	 */
	private String tag;

	private Date createTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContactsId() {
		return contactsId;
	}

	public void setContactsId(String contactsId) {
		this.contactsId = contactsId;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
