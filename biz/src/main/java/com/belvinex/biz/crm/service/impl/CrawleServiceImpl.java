/*
 * Crawls a configured search site for companies related to a customer and stores each new one as a
 * crawl result. startCrawler builds the query from the customer's name and city. It fetches up to
 * MAX_PAGES pages with Jsoup, following each page's next link. Every company row not already
 * stored for that customer is saved, numbered after the existing results. text pulls one cell's
 * trimmed text for those rows.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.config.core.PropertyConfigurer;
import com.belvinex.biz.crm.pojo.CCrawleResult;
import com.belvinex.biz.crm.pojo.CCustomer;
import com.belvinex.biz.crm.service.ICrawleResultService;
import com.belvinex.biz.crm.service.ICrawleService;
import com.belvinex.biz.crm.service.ICustomerService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 抓取目标站的搜索页（设置 crawle.url），页面中每个 tr.company 为一家公司，
 * 其 td.name, td.contact, td.phone, td.address, td.industry 为各项，a.next 为下一页
 */
@Service("crawleService")
public class CrawleServiceImpl implements ICrawleService {

	private static final Logger log = LoggerFactory.getLogger(CrawleServiceImpl.class);

	/** 一次最多抓取的页数 */
	private static final int MAX_PAGES = 5;

	/** 两页之间的间隔（毫秒），避免请求过快 */
	private static final long PAGE_INTERVAL = 300;

	@Resource
	private ICustomerService customerService;

	@Resource
	private ICrawleResultService crawleResultService;

	@Override
	public void startCrawler(String customerId) throws InterruptedException {
		CCustomer customer = customerService.getEntityById(customerId);
		// A missing, deleted or nameless customer ends the call silently, whereas a blank
		// crawle.url setting throws.
		if (customer == null || Boolean.TRUE.equals(customer.getIsDelete()) || StringUtils.isBlank(customer.getCustomerName())) {
			return;
		}
		String keyword = customer.getCustomerName().trim();
		if (StringUtils.isNotBlank(customer.getCity())) {
			keyword += " " + customer.getCity().trim();
		}
		String crawleUrl = PropertyConfigurer.getString("crawle.url");
		if (StringUtils.isBlank(crawleUrl)) {
			throw new IllegalStateException("没有设置抓取地址 crawle.url");
		}
		String url;
		try {
			// The keyword is URL-encoded as UTF-8 so spaces and Chinese characters survive in the
			// q parameter; a space between name and city becomes a plus sign.
			url = crawleUrl.trim() + "?q=" + URLEncoder.encode(keyword, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		// Counting existing rows first makes new results continue the numbering: with 3 stored
		// rows, the first new one gets sort_no 4.
		int sortNo = crawleResultService.countByForCustomerId(customerId);
		int saved = 0;
		// The loop stops after MAX_PAGES pages, or when url is null or empty: a page without
		// a.next gives null, and absUrl gives an empty string when the href cannot be made
		// absolute.
		for (int pages = 0; pages < MAX_PAGES && StringUtils.isNotEmpty(url); pages++) {
			if (pages > 0) {
				// The pause is taken only between pages, not before the first request.
				Thread.sleep(PAGE_INTERVAL);
			}
			Document doc;
			try {
				doc = Jsoup.connect(url).timeout(10000).get();
			} catch (IOException e) {
				// A failed fetch on any page ends the whole crawl with an unchecked exception
				// carrying the URL.
				throw new IllegalStateException("抓取失败：" + url, e);
			}
			for (Element row : doc.select("tr.company")) {
				String name = text(row, "td.name");
				// Rows with no name, with the customer's own name, or with a name already stored
				// for this customer are skipped, so running the crawl again does not duplicate
				// results.
				if (name == null || name.equals(customer.getCustomerName()) || crawleResultService.isExistResult(customerId, name)) {
					continue;
				}
				CCrawleResult result = new CCrawleResult();
				result.setCompanyId(customer.getCompanyId());
				result.setForCustomerId(customerId);
				result.setCustomerName(name);
				result.setContactsName(text(row, "td.contact"));
				result.setPhone(text(row, "td.phone"));
				result.setAddress(text(row, "td.address"));
				result.setIndustry(text(row, "td.industry"));
				result.setSourceUrl(url);
				result.setSortNo(++sortNo);
				result.setCreateTime(new Date());
				result.setIsDelete(false);
				crawleResultService.addEntity(result);
				saved++;
			}
			Element next = doc.selectFirst("a.next");
			url = next == null ? null : next.absUrl("href");
		}
		log.info("客户{}抓取到{}家新公司", customer.getCustomerName(), saved);
	}

	/**
	 * 单元格的文字，空白时为null
	 */
	private static String text(Element row, String cssQuery) {
		Element cell = row.selectFirst(cssQuery);
		// A missing cell is treated like a blank one and also gives null.
		return cell == null || StringUtils.isBlank(cell.text()) ? null : cell.text().trim();
	}
}
