/*
 * Provides the base data-access operations for LogVisit records keyed by the id column, and adds
 * no methods of its own.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.pojo.LogVisit;
import com.belvinex.biz.crm.service.ILogVisitService;

import org.springframework.stereotype.Service;

@Service("logVisitService")
public class LogVisitServiceImpl extends BaseServiceImpl<LogVisit> implements ILogVisitService {

	public LogVisitServiceImpl() {
		super(LogVisit.class, "id");
	}
}
