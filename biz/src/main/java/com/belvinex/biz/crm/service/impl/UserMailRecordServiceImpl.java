/*
 * Lists, edits and soft-deletes mail records in c_user_mail_record; deleted rows keep is_delete
 * set and every read here excludes them. Edits and deletes only reach records owned by the calling
 * user.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CUserMailRecord;
import com.belvinex.biz.crm.service.IUserMailRecordService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;

@Service("userMailRecordService")
public class UserMailRecordServiceImpl extends BaseServiceImpl<CUserMailRecord> implements IUserMailRecordService {

	public UserMailRecordServiceImpl() {
		super(CUserMailRecord.class, "id");
	}

	@Override
	public Pagination findByUser(Pagination page, String userId) {
		return findPage(page, "SELECT * FROM c_user_mail_record WHERE user_id = ? AND is_delete = FALSE ORDER BY send_time DESC", userId);
	}

	@Override
	public CUserMailRecord getEntityById(String id) {
		return findOne("SELECT * FROM c_user_mail_record WHERE id = ? AND is_delete = FALSE", id);
	}

	@Override
	public boolean update(BUser user, CUserMailRecord record) {
		CUserMailRecord old = getEntityById(record.getId());
		// Returns false for a missing or already deleted record as well as for one owned by
		// another user.
		if (old == null || !user.getUserId().equals(old.getUserId())) {
			return false;
		}
		// A fresh object carries just the id and the three editable fields into the selective
		// update.
		CUserMailRecord change = new CUserMailRecord();
		change.setId(old.getId());
		change.setSubject(record.getSubject());
		change.setToAddress(record.getToAddress());
		change.setSendTime(record.getSendTime());
		updateEntitySelective(change);
		return true;
	}

	@Override
	public void deleteByIds(BUser user, String[] ids) {
		// The ids come first and the user id last, matching the order of the placeholders in the
		// statement.
		List<Object> args = new ArrayList<Object>(Arrays.asList((Object[]) ids));
		args.add(user.getUserId());
		jdbcTemplate.update("UPDATE c_user_mail_record SET is_delete = TRUE WHERE id IN (" + marks(ids.length) + ") AND user_id = ?", args.toArray());
	}
}
