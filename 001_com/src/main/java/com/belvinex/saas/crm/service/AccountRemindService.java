/*
 * Declares one operation that handles a reminder for a WeixinRequestMsg.
 */
package com.belvinex.saas.crm.service;

import com.belvinex.saas.crm.common.weixin.WeixinRequestMsg;

public interface AccountRemindService {

	void userRemind(WeixinRequestMsg msg);
}
