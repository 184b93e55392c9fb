/*
 * Writes one w_user_action_log row for each incoming follower message or event.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.service.IAddWuserActionLogService;
import com.belvinex.biz.crm.service.IWuserActionLogService;

import java.sql.Timestamp;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 关注者发来的消息和事件存放在 w_user_action_log
 */
@Service("wuserActionLogService")
public class WuserActionLogServiceImpl implements IWuserActionLogService, IAddWuserActionLogService {

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Override
	public void save(Map<String, String> msgModel) {
		// Keys follow the message's element names. Map.get gives null for any key the message
		// lacks, so those columns are stored as null. The time comes from the server clock.
		jdbcTemplate.update("INSERT INTO w_user_action_log (open_id, msg_type, event, event_key, content, create_time) VALUES (?, ?, ?, ?, ?, ?)",
				msgModel.get("FromUserName"), msgModel.get("MsgType"), msgModel.get("Event"), msgModel.get("EventKey"), msgModel.get("Content"),
				new Timestamp(System.currentTimeMillis()));
	}
}
