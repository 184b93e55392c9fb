/*
 * Manages tags attached to contacts in c_contacts_tag. Adding a tag and deleting tags are limited
 * to contacts the user may see. Each user-scoped method builds its SQL around visibleContacts, a
 * subquery whose bind values are gathered into the same args list as the caller's own values. The
 * order in which values enter args must therefore match the order of the ? placeholders in the
 * final statement. Tags are trimmed before storage, and a contact cannot hold the same tag twice.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.exception.AppleException;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CContactsTag;
import com.belvinex.biz.crm.service.IContactsTagService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service("contactsTagService")
public class ContactsTagServiceImpl extends BaseServiceImpl<CContactsTag> implements IContactsTagService {

	public ContactsTagServiceImpl() {
		super(CContactsTag.class, "id");
	}

	/**
	 * 用户可见的联系人编号（子查询）
	 */
	private String visibleContacts(BUser user, List<Object> args) {
		// The subquery is inlined into callers' IN (...) clauses; args is handed to
		// visibleCondition so the subquery's bind values go into the caller's list at the point
		// where the subquery text sits.
		return "SELECT contacts_id FROM c_contacts WHERE " + visibleCondition(user, "charge_user_id", "contacts_id", ContactsServiceImpl.SHARE_SQL, args);
	}

	@Override
	public void addContactsTag(BUser user, CContactsTag contactsTag) throws AppleException {
		String tag = StringUtils.trim(contactsTag.getTag());
		if (StringUtils.isEmpty(tag)) {
			throw new AppleException("WRONG_PARAM", "标签不能为空");
		}
		List<Object> args = new ArrayList<Object>();
		String sql = "SELECT COUNT(*) FROM c_contacts WHERE contacts_id = ? AND contacts_id IN (" + visibleContacts(user, args) + ")";
		// The contacts_id placeholder comes before the subquery in the SQL, so its value is
		// inserted at index 0, ahead of the values collected while building the subquery.
		args.add(0, contactsTag.getContactsId());
		// The null check comes first, so a missing contact id is rejected without running the
		// count query.
		if (contactsTag.getContactsId() == null || jdbcTemplate.queryForObject(sql, Integer.class, args.toArray()) == 0) {
			throw new AppleException("WRONG_PARAM", "你没有权限给该联系人加标签");
		}
		if (jdbcTemplate.queryForObject("SELECT COUNT(*) FROM c_contacts_tag WHERE contacts_id = ? AND tag = ?", Integer.class,
				contactsTag.getContactsId(), tag) > 0) {
			throw new AppleException("EXISTS", "标签【" + tag + "】已存在");
		}
		// Any id sent by the caller is discarded, and the trimmed tag replaces the raw one, so the
		// duplicate check above compares against exactly what gets stored.
		contactsTag.setId(null);
		contactsTag.setTag(tag);
		contactsTag.setCreateTime(new Date());
		addEntity(contactsTag);
	}

	@Override
	public List<String> findAllTag(BUser user) {
		List<Object> args = new ArrayList<Object>();
		return jdbcTemplate.queryForList("SELECT DISTINCT tag FROM c_contacts_tag WHERE contacts_id IN (" + visibleContacts(user, args) + ") ORDER BY tag",
				String.class, args.toArray());
	}

	@Override
	public List<String> findContactsTag(String contactsId) {
		return jdbcTemplate.queryForList("SELECT tag FROM c_contacts_tag WHERE contacts_id = ? ORDER BY create_time, tag", String.class, contactsId);
	}

	@Override
	public void deleteContactsTag(BUser user, String contactsId, String tag) {
		List<Object> args = new ArrayList<Object>();
		// contactsId and tag go into args before visibleContacts is called because their
		// placeholders precede the IN subquery.
		args.add(contactsId);
		args.add(tag);
		jdbcTemplate.update("DELETE FROM c_contacts_tag WHERE contacts_id = ? AND tag = ? AND contacts_id IN (" + visibleContacts(user, args) + ")",
				args.toArray());
	}

	@Override
	public void deleteTag(BUser user, String tag) {
		List<Object> args = new ArrayList<Object>();
		args.add(tag);
		jdbcTemplate.update("DELETE FROM c_contacts_tag WHERE tag = ? AND contacts_id IN (" + visibleContacts(user, args) + ")", args.toArray());
	}
}
