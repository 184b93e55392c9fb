/*
 * Stores and reads the companies crawled for a customer, kept in crawl order. countByForCustomerId
 * gives the position for the next result, and isExistResult lets a caller skip a company name
 * before calling addEntity. saveToCustomer turns one stored result into a real customer for a
 * user.
 */
package com.belvinex.biz.crm.service;

import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.model.CrawleResultVO;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CCrawleResult;

import java.util.List;

/**
 * 抓取结果
 */
public interface ICrawleResultService {

	/**
	 * Plain lookup by result id with no user, so it applies no push or right check.
	 */
	CCrawleResult getEntityById(String resultId);

	void addEntity(CCrawleResult result);

	/**
	 * 按该客户抓取到的公司，按抓取顺序，isPush 为是否已推送过
	 */
	List<CrawleResultVO> findByForCustomerId(String forCustomerId);

	/**
	 * 该客户已有的抓取结果数（含已删除的），新结果的顺序接在其后
	 */
	int countByForCustomerId(String forCustomerId);

	/**
	 * 该客户的抓取结果中是否已有这个公司名称
	 */
	boolean isExistResult(String forCustomerId, String customerName);

	/**
	 * 把抓取结果保存为用户的客户（有联系人姓名时同时保存联系人）；结果不存在或其客户的推送
	 * 没有推送给该用户时抛出 NO_RIGHT，团队中已有同名客户时抛出 CUSTOMER_EXIST
	 */
	void saveToCustomer(BUser user, String resultId) throws ServiceException;
}
