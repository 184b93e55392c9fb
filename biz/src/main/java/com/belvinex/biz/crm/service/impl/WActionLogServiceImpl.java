/*
 * Generic persistence for WActionLog records through BaseServiceImpl, keyed by the action_log_id
 * column.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.pojo.WActionLog;
import com.belvinex.biz.crm.service.IWActionLogService;

import org.springframework.stereotype.Service;

@Service("actionLogService")
public class WActionLogServiceImpl extends BaseServiceImpl<WActionLog> implements IWActionLogService {

	public WActionLogServiceImpl() {
		super(WActionLog.class, "action_log_id");
	}
}
