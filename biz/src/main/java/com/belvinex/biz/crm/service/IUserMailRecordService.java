/*
 * Keeps each user's email records: paged list, single lookup, add, update and delete. update and
 * deleteByIds take the acting user and so act only on that user's records.
 */
package com.belvinex.biz.crm.service;

import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CUserMailRecord;

/**
 * 用户的邮件记录
 */
public interface IUserMailRecordService {

	/**
	 * 用户的邮件记录，新的在前
	 */
	Pagination findByUser(Pagination page, String userId);

	/**
	 * 未删除的邮件记录，没有时为null
	 */
	CUserMailRecord getEntityById(String id);

	/**
	 * Adds the record as given; unlike update and deleteByIds, it takes no user.
	 */
	void addEntity(CUserMailRecord record);

	/**
	 * 修改用户自己的邮件记录：主题、收件人、发送时间（为空的不修改）
	 * @return 是否修改（记录不存在或不是用户的为false）
	 */
	boolean update(BUser user, CUserMailRecord record);

	/**
	 * 删除用户自己的邮件记录
	 */
	void deleteByIds(BUser user, String[] ids);
}
