/*
 * Describes one article in a passive-reply news message: a title, a description, a picture link
 * and a target link, all strings.
 */
package com.belvinex.biz.crm.model.weixin;

import java.io.Serializable;

/**
 * 被动回复图文消息中的一篇文章
 */
public class Item implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String description;
	/**
	 * The name is camel-case picUrl, unlike picurl in WeixinNewsMsg, so the two article types do
	 * not map onto each other by property name.
	 */
	private String picUrl;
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

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
