package com.belvinex.biz.crm.service;

import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CMailLog;

import java.util.List;

/**
 * 最近使用的邮件收件人；type 为模块（COMMUNICATION, NOTES）
 */
public interface IMailLogService {

	/**
	 * 用户在该模块最近使用的收件人，新的在前
	 */
	List<CMailLog> findByType(BUser user, String type);

	/**
	 * 记录收件人（mailNames 与 mails 一一对应，可为空），已有的更新时间和姓名
	 */
	void saveByType(BUser user, String type, String[] mails, String[] mailNames);

	/**
	 * 清除用户在该模块的收件人
	 */
	void clear(BUser user, String type);
}
