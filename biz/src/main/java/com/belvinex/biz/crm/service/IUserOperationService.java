/*
 * Back-office work on user activity: listing active-user statistics, recounting them, reading a
 * user's activity and recall history, and recording recalls, drops and reactivations.
 */
package com.belvinex.biz.crm.service;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.pojo.BgRecallRecord;
import com.belvinex.biz.crm.pojo.BgUserActiveInfo;
import com.belvinex.biz.crm.pojo.BgUserActiveRecord;

import java.util.List;
import java.util.Map;

/**
 * 用户活动的运营：活跃情况、召回、放弃
 */
public interface IUserOperationService {

	/**
	 * 条件：search（UserActiveSearchVO）
	 */
	Pagination findUserActiveInfo(Map<String, Object> param, Pagination page);

	/**
	 * Takes the same search parameter as findUserActiveInfo but returns every match.
	 */
	List<BgUserActiveInfo> findAllUserActiveInfo(Map<String, Object> param);

	/**
	 * 重新统计全部用户的活动情况，返回统计结果的说明
	 */
	String reCount();

	/**
	 * 用户的活动，最近的在前
	 */
	List<BgUserActiveRecord> findUserActive(String userId);

	/**
	 * 用户的召回记录，recallCreateType 为空时全部
	 */
	List<BgRecallRecord> findRecallRecord(String userId, String recallCreateType);

	void addRecallRecord(BgRecallRecord recallRecord);

	/**
	 * adminName names the operator who drops the user.
	 */
	void dropUser(String userId, String adminName);

	/**
	 * Counterpart of dropUser, keyed by the same user id.
	 */
	void reactivated(String userId);
}
