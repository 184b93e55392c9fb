/*
 * Holds one tag string for one customer, together with when it was created.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 客户的标签
 */
public class CCustomerTag implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String customerId;

	/**
	 * Stored exactly as set, with no trimming or case folding, so " VIP" and "VIP" count as
	 * different tags.
	 */
	private String tag;

	private Date createTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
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
