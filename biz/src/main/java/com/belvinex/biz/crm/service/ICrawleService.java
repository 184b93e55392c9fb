package com.belvinex.biz.crm.service;

/**
 * 按客户抓取同类公司
 */
public interface ICrawleService {

	/**
	 * 以客户名称（和所在城市）为关键字抓取设置 crawle.url 的搜索页，逐页解析其中列出的公司，
	 * 保存为该客户的抓取结果（与客户同名或已抓到过的跳过）；客户不存在时什么也不做
	 */
	void startCrawler(String customerId) throws InterruptedException;
}
