/*
 * Builds a customer-service message with a recipient, a type, and a text or news body, and
 * fastjson writes its keys in the order the JSONType annotation gives.
 */
package com.belvinex.biz.crm.model.weixin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONType;

import java.io.Serializable;

/**
 * 客服接口发送的消息（文本或图文）
 */
@JSONType(orders = { "touser", "msgtype", "text", "news" })
public class WeixinMsg implements Serializable {

	private static final long serialVersionUID = 1L;

	private String touser;
	private String msgtype;
	private WeixinTextMsg text;
	private WeixinArticlesMsg news;

	/**
	 * 转为微信客服接口的JSON，空字段不输出
	 */
	public String tojson(WeixinMsg msg) {
		// Serializes the argument, not this instance, so the JSON comes from whichever message is
		// passed in.
		return JSON.toJSONString(msg);
	}

	public String getTouser() {
		return touser;
	}

	public void setTouser(String touser) {
		this.touser = touser;
	}

	public String getMsgtype() {
		return msgtype;
	}

	public void setMsgtype(String msgtype) {
		this.msgtype = msgtype;
	}

	public WeixinTextMsg getText() {
		return text;
	}

	public void setText(WeixinTextMsg text) {
		this.text = text;
	}

	public WeixinArticlesMsg getNews() {
		return news;
	}

	public void setNews(WeixinArticlesMsg news) {
		this.news = news;
	}
}
