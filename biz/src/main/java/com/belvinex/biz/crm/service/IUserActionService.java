/*
 * Queries weekly per-user activity statistics, paged or as a full list.
 */
package com.belvinex.biz.crm.service;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.UserAction;

import java.util.List;
import java.util.Map;

/**
 * 用户每周的行为统计（当年）
 */
public interface IUserActionService {

	/**
	 * 条件：companyName、name（模糊）
	 */
	Pagination findUserAction(Map<String, Object> param, Pagination page);

	/**
	 * Takes the same filter keys as findUserAction but returns every match.
	 */
	List<UserAction> findUserActionList(Map<String, Object> param);
}
