package com.belvinex.biz.crm.service;

import com.belvinex.biz.crm.model.CrawleResultVO;
import com.belvinex.biz.crm.pojo.CCrawleResult;

import java.util.List;

/**
 * 抓取结果
 */
public interface ICrawleResultService {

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
}
