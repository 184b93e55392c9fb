/*
 * Wraps the article list under the key articles, the shape that the news field of WeixinMsg holds.
 */
package com.belvinex.biz.crm.model.weixin;

import java.io.Serializable;
import java.util.List;

/**
 * 客服接口图文消息的文章列表
 */
public class WeixinArticlesMsg implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<WeixinNewsMsg> articles;

	public List<WeixinNewsMsg> getArticles() {
		return articles;
	}

	public void setArticles(List<WeixinNewsMsg> articles) {
		this.articles = articles;
	}
}
