/*
 * Appends one row to b_user_login_log per call with the user's id, the given ip and the current
 * server time; the activity statistics later count these rows and take their latest login_time.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IUserLoginLogService;

import java.sql.Timestamp;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service("userLoginLogService")
public class UserLoginLogServiceImpl implements IUserLoginLogService {

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Override
	public void addLoginLog(BUser user, String ip) {
		jdbcTemplate.update("INSERT INTO b_user_login_log (user_id, ip, login_time) VALUES (?, ?, ?)", user.getUserId(), ip,
				new Timestamp(System.currentTimeMillis()));
	}
}
