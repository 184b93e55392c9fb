/*
 * Keeps each user's personal list of tag names in one table, with no base service class.
 * getReportFilter reads it through findByUser, and the customer tag service extends it whenever a
 * user applies a tag not yet in the list.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.exception.AppleException;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.ICustomerUserTagService;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 用户自己的客户标签列表，保存在 c_customer_user_tag
 */
@Service("customerUserTagService")
public class CustomerUserTagServiceImpl implements ICustomerUserTagService {

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Override
	public void addUserTag(BUser user, String tag) throws AppleException {
		// Tags are validated like customer tags: trimmed, non-empty, at most 50 chars, and unique
		// per user by exact match.
		tag = StringUtils.trimToNull(tag);
		if (tag == null) {
			throw new AppleException("WRONG_PARAM", "标签不能为空");
		}
		if (tag.length() > 50) {
			throw new AppleException("WRONG_PARAM", "标签不能超过50个字");
		}
		if (findByUser(user).contains(tag)) {
			throw new AppleException("EXISTS", "标签【" + tag + "】已存在");
		}
		// The id comes from the static BaseServiceImpl.newId, because this class does not extend
		// that base.
		jdbcTemplate.update("INSERT INTO c_customer_user_tag (id, user_id, tag, create_time) VALUES (?, ?, ?, ?)", BaseServiceImpl.newId(),
				user.getUserId(), tag, new Date());
	}

	@Override
	public void deleteByTag(String userId, String tag) {
		// Removes the name only from the user's list; tags already on customers stay.
		jdbcTemplate.update("DELETE FROM c_customer_user_tag WHERE user_id = ? AND tag = ?", userId, tag);
	}

	@Override
	public List<String> findByUser(BUser user) {
		// Ordered by creation time, so the tags come back in the order they were added.
		return jdbcTemplate.queryForList("SELECT tag FROM c_customer_user_tag WHERE user_id = ? ORDER BY create_time", String.class,
				user.getUserId());
	}
}
