package com.belvinex.saas.crm.service;

import com.belvinex.biz.crm.pojo.WActionLog;

/**
 * Returns the WActionLog created for the given user id.
 */
public interface IValentineService {

	WActionLog addActionLog(String userId);
}
