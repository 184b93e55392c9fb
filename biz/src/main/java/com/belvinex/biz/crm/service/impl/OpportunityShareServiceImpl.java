/*
 * Lists the participants of one opportunity together with their user names from b_user, ordered by
 * name.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.pojo.COpportunityShare;
import com.belvinex.biz.crm.service.IOpportunityShareService;

import java.util.List;

import org.springframework.stereotype.Service;

@Service("opportunityShareService")
public class OpportunityShareServiceImpl extends BaseServiceImpl<COpportunityShare> implements IOpportunityShareService {

	public OpportunityShareServiceImpl() {
		super(COpportunityShare.class, "id");
	}

	@Override
	public List<COpportunityShare> findShareEmployee(String opportunityId) {
		// The LEFT JOIN keeps share rows whose user has no b_user row, with user_name null; no
		// permission check is made here.
		return query("SELECT s.id, s.opportunity_id, s.user_id, u.name AS user_name FROM c_opportunity_share s"
				+ " LEFT JOIN b_user u ON u.user_id = s.user_id WHERE s.opportunity_id = ? ORDER BY u.name", opportunityId);
	}
}
