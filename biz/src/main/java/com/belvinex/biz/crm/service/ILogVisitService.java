/*
 * Records one visit log entry per addEntity call.
 */
package com.belvinex.biz.crm.service;

import com.belvinex.biz.crm.pojo.LogVisit;

public interface ILogVisitService {

	void addEntity(LogVisit logVisit);
}
