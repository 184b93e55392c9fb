/*
 * Adds and reads WeChat official-account activity logs by id.
 */
package com.belvinex.biz.crm.service;

import com.belvinex.biz.crm.pojo.WActionLog;

/**
 * 公众号活动记录
 */
public interface IWActionLogService {

	void addEntity(WActionLog actionLog);

	WActionLog getEntityById(String actionLogId);
}
