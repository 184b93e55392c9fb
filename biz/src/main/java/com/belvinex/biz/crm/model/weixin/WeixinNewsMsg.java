/*
 * Holds one article for the customer-service news message, with property names that match the keys
 * fastjson writes.
 */
package com.belvinex.biz.crm.model.weixin;

import java.io.Serializable;

/**
 * 客服接口图文消息中的一篇文章（picurl与微信JSON一致）
 */
public class WeixinNewsMsg implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String description;
	/**
	 * Keep it lowercase: fastjson takes the key from the getter name, so renaming getPicurl would
	 * change the key in the output.
	 */
	private String picurl;
	private String url;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPicurl() {
		return picurl;
	}

	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
