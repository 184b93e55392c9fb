/*
 * Keeps each user's own list of tag names in c_contacts_user_tag, independent of any contact.
 * Adding a tag trims it and rejects empty names or names the user already has. Lookups return a
 * user's tags in creation order, then by name.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.exception.AppleException;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.service.IContactsUserTagService;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 用户自定义的联系人标签，存放在 c_contacts_user_tag（id, user_id, tag）
 */
@Service("contactsUserTagService")
public class ContactsUserTagServiceImpl implements IContactsUserTagService {

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Override
	public void addUserTag(BUser user, String tag) throws AppleException {
		tag = StringUtils.trim(tag);
		if (StringUtils.isEmpty(tag)) {
			throw new AppleException("WRONG_PARAM", "标签不能为空");
		}
		if (jdbcTemplate.queryForObject("SELECT COUNT(*) FROM c_contacts_user_tag WHERE user_id = ? AND tag = ?", Integer.class,
				user.getUserId(), tag) > 0) {
			throw new AppleException("EXISTS", "标签【" + tag + "】已存在");
		}
		// A UUID string has 36 characters including four hyphens, so removing them gives a
		// 32-character hex id.
		jdbcTemplate.update("INSERT INTO c_contacts_user_tag (id, user_id, tag, create_time) VALUES (?, ?, ?, ?)",
				UUID.randomUUID().toString().replace("-", ""), user.getUserId(), tag, new Date());
	}

	@Override
	public void deleteByTag(String userId, String tag) {
		// Deletes by user and name only; a tag that does not exist matches no rows and raises
		// nothing.
		jdbcTemplate.update("DELETE FROM c_contacts_user_tag WHERE user_id = ? AND tag = ?", userId, tag);
	}

	@Override
	public List<String> findByUser(BUser user) {
		return jdbcTemplate.queryForList("SELECT tag FROM c_contacts_user_tag WHERE user_id = ? ORDER BY create_time, tag", String.class, user.getUserId());
	}
}
