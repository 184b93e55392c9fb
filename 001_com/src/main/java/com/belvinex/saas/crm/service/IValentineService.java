package com.belvinex.saas.crm.service;

import com.belvinex.biz.crm.pojo.WActionLog;

/**
 * Returns the WActionLog created from the given action data.
 */
public interface IValentineService {

	WActionLog addActionLog(String actionData);
}
