/*
 * Saves one record of a WeChat push.
 */
package com.belvinex.biz.crm.service;

import com.belvinex.biz.crm.pojo.WPushHistory;

public interface IWeixinPushHistoryService {

	void addEntity(WPushHistory pushHistory);
}
