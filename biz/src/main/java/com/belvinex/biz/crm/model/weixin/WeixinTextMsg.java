/*
 * Holds the body of a text message, which WeixinMsg places under its text key.
 */
package com.belvinex.biz.crm.model.weixin;

import java.io.Serializable;

/**
 * 客服接口文本消息内容
 */
public class WeixinTextMsg implements Serializable {

	private static final long serialVersionUID = 1L;

	private String content;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
