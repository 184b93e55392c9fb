package com.belvinex.biz.crm.service;

import com.belvinex.biz.crm.model.TotalCount;

import java.util.List;

/**
 * 全局搜索
 */
public interface ISearchService {

	/**
	 * 用户可见的客户、联系人、拜访报告、商机、售后中名称含关键字的数量
	 */
	List<TotalCount> findModuleNum(String userId, String key);
}
