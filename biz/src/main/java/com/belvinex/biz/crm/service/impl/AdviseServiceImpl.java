/*
 * Stores user feedback and its contact info as one advise row stamped with the current time,
 * written directly through JdbcTemplate without the CRUD base.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.service.IAdviseService;

import java.sql.Timestamp;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service("adviseService")
public class AdviseServiceImpl implements IAdviseService {

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Override
	public void add(String contactInfo, String advise) {
		// No input is checked; a null contactInfo or advise is bound as SQL NULL.
		jdbcTemplate.update("INSERT INTO advise (contact_info, advise, create_time) VALUES (?, ?, ?)", contactInfo, advise,
				new Timestamp(System.currentTimeMillis()));
	}
}
