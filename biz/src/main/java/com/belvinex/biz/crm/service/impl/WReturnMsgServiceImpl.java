/*
 * Loads reply templates from w_return_msg: either all rows that carry keywords, or the message
 * text for a single type.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.pojo.WReturnMsg;
import com.belvinex.biz.crm.service.IWReturnMsgService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

/**
 * 回复模板存放在 w_return_msg，关键字列为 reply_keys
 */
@Service("wreturnMsgService")
public class WReturnMsgServiceImpl implements IWReturnMsgService {

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Override
	public List<WReturnMsg> findReturnMsg() {
		// Rows without reply_keys are left out; the reply_keys column is stored in the keys
		// property.
		return jdbcTemplate.query("SELECT id, type, reply_keys, msg FROM w_return_msg WHERE reply_keys IS NOT NULL", new RowMapper<WReturnMsg>() {
			@Override
			public WReturnMsg mapRow(ResultSet rs, int rowNum) throws SQLException {
				WReturnMsg returnMsg = new WReturnMsg();
				returnMsg.setId(rs.getString("id"));
				returnMsg.setType(rs.getString("type"));
				returnMsg.setKeys(rs.getString("reply_keys"));
				returnMsg.setMsg(rs.getString("msg"));
				return returnMsg;
			}
		});
	}

	@Override
	public String findReturnMsgByType(String type) {
		// With several rows of the same type, the first one the database returns is used; no
		// matching row gives null.
		List<String> list = jdbcTemplate.queryForList("SELECT msg FROM w_return_msg WHERE type = ?", String.class, type);
		return list.isEmpty() ? null : list.get(0);
	}
}
