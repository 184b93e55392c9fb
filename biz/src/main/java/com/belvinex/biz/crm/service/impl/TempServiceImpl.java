/*
 * Appends single rows to three record tables (registration sessions, experience-user emails and
 * email reads), each stamped with the current time. Every method is one INSERT through the
 * injected JdbcTemplate and performs no checks on its arguments.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.service.ITempService;

import java.sql.Timestamp;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service("tempService")
public class TempServiceImpl implements ITempService {

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Override
	public void addUserRegSessionId(String userId, String sessionId) {
		jdbcTemplate.update("INSERT INTO user_reg_session (user_id, session_id, create_time) VALUES (?, ?, ?)", userId, sessionId, now());
	}

	@Override
	public void addExperienceUserEmail(String email, String sessionId) {
		jdbcTemplate.update("INSERT INTO experience_user_email (email, session_id, create_time) VALUES (?, ?, ?)", email, sessionId, now());
	}

	@Override
	public void addEmailReadRecord(String reader, String emailId) {
		jdbcTemplate.update("INSERT INTO email_read_record (reader, email_id, read_time) VALUES (?, ?, ?)", reader, emailId, now());
	}

	private static Timestamp now() {
		// The timestamp comes from the application's clock, not the database's.
		return new Timestamp(System.currentTimeMillis());
	}
}
