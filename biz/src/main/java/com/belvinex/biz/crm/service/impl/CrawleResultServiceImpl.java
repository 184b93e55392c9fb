package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.model.CrawleResultVO;
import com.belvinex.biz.crm.pojo.CCrawleResult;
import com.belvinex.biz.crm.service.ICrawleResultService;

import java.util.List;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Service;

@Service("crawleResultService")
public class CrawleResultServiceImpl extends BaseServiceImpl<CCrawleResult> implements ICrawleResultService {

	public CrawleResultServiceImpl() {
		super(CCrawleResult.class, "result_id");
	}

	@Override
	public List<CrawleResultVO> findByForCustomerId(String forCustomerId) {
		return jdbcTemplate.query("SELECT r.*, EXISTS (SELECT 1 FROM c_customer_push p WHERE p.result_id = r.result_id) AS is_push"
				+ " FROM c_crawle_result r WHERE r.for_customer_id = ? AND r.is_delete = FALSE ORDER BY r.sort_no",
				new BeanPropertyRowMapper<CrawleResultVO>(CrawleResultVO.class), forCustomerId);
	}

	@Override
	public int countByForCustomerId(String forCustomerId) {
		return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM c_crawle_result WHERE for_customer_id = ?", Integer.class, forCustomerId);
	}

	@Override
	public boolean isExistResult(String forCustomerId, String customerName) {
		return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM c_crawle_result WHERE for_customer_id = ? AND customer_name = ? AND is_delete = FALSE",
				Integer.class, forCustomerId, customerName) > 0;
	}
}
