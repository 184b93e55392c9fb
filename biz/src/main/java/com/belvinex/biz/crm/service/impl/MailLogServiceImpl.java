/*
 * Remembers the recipient addresses a user recently used for each type in c_mail_log and returns
 * the 20 most recent ones. Saving refreshes the timestamp of a known address or inserts a new row,
 * and clear deletes all rows for that user and type.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CMailLog;
import com.belvinex.biz.crm.service.IMailLogService;

import java.sql.Timestamp;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service("mailLogService")
public class MailLogServiceImpl extends BaseServiceImpl<CMailLog> implements IMailLogService {

	/**
	 * 每个模块保留的收件人数
	 */
	private static final int MAX_LOG = 20;

	public MailLogServiceImpl() {
		super(CMailLog.class, "id");
	}

	@Override
	public List<CMailLog> findByType(BUser user, String type) {
		// Only the read is capped at MAX_LOG; older rows stay in the table.
		return query("SELECT * FROM c_mail_log WHERE user_id = ? AND type = ? ORDER BY create_time DESC LIMIT ?", user.getUserId(), type, MAX_LOG);
	}

	@Override
	public void saveByType(BUser user, String type, String[] mails, String[] mailNames) {
		if (mails == null) {
			return;
		}
		for (int i = 0; i < mails.length; i++) {
			String mail = StringUtils.trimToNull(mails[i]);
			if (mail == null) {
				continue;
			}
			String mailName = mailNames != null && i < mailNames.length ? StringUtils.trimToNull(mailNames[i]) : null;
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// Without a name, the stored mail_name is kept; with a name, it is overwritten.
			int updated = mailName == null
					? jdbcTemplate.update("UPDATE c_mail_log SET create_time = ? WHERE user_id = ? AND type = ? AND mail = ?", now, user.getUserId(), type, mail)
					: jdbcTemplate.update("UPDATE c_mail_log SET create_time = ?, mail_name = ? WHERE user_id = ? AND type = ? AND mail = ?", now, mailName,
							user.getUserId(), type, mail);
			// An update count of 0 means the address is new for this user and type, so a row is
			// inserted.
			if (updated == 0) {
				CMailLog log = new CMailLog();
				log.setUserId(user.getUserId());
				log.setType(type);
				log.setMail(mail);
				log.setMailName(mailName);
				log.setCreateTime(now);
				addEntity(log);
			}
		}
	}

	@Override
	public void clear(BUser user, String type) {
		jdbcTemplate.update("DELETE FROM c_mail_log WHERE user_id = ? AND type = ?", user.getUserId(), type);
	}
}
