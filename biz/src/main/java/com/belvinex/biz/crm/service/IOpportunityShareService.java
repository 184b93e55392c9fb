package com.belvinex.biz.crm.service;

import com.belvinex.biz.crm.pojo.COpportunityShare;

import java.util.List;

/**
 * 商机的参与成员
 */
public interface IOpportunityShareService {

	/**
	 * 商机的参与成员（含姓名）
	 */
	List<COpportunityShare> findShareEmployee(String opportunityId);
}
