/*
 * Generic persistence for WPushHistory records via BaseServiceImpl, using the id column as key.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.pojo.WPushHistory;
import com.belvinex.biz.crm.service.IWeixinPushHistoryService;

import org.springframework.stereotype.Service;

@Service("weixinPushHistoryService")
public class WeixinPushHistoryServiceImpl extends BaseServiceImpl<WPushHistory> implements IWeixinPushHistoryService {

	public WeixinPushHistoryServiceImpl() {
		super(WPushHistory.class, "id");
	}
}
