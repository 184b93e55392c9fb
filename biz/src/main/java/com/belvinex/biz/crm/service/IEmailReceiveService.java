package com.belvinex.biz.crm.service;

import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.EmailMessageVO;
import com.belvinex.biz.crm.pojo.CEmailMessage;
import com.belvinex.biz.crm.pojo.CMailInfo;

/**
 * 个人邮箱：收取邮件（IMAP收件箱）并保存，邮件的查询
 */
public interface IEmailReceiveService {

	/**
	 * 收取邮件
	 * @param mailInfo 绑定时为账号、密码和服务器；刷新时为 userId 和 mailId 或 mailAddress
	 * @param isRefresh false 绑定邮箱（验证账号密码）后收取，true 收取已绑定邮箱的新邮件
	 * @throws ServiceException 账号密码错误、邮箱未绑定或服务器连接失败
	 */
	void receiveEmail(CMailInfo mailInfo, boolean isRefresh) throws ServiceException;

	/**
	 * 用户某个文件夹的邮件，新的在前
	 * @param emailMessage userId, mailId（空为全部邮箱）, emailFolder（空为收件箱）
	 */
	Pagination findEmails(CEmailMessage emailMessage, Pagination page);

	/**
	 * 按主题、发件人、收件人、正文搜索邮件
	 */
	Pagination findEmailByName(CEmailMessage emailMessage, Pagination page, String key);

	/**
	 * 用户（userId）的邮件详情（emailId），并标为已读；不存在时为null
	 */
	EmailMessageVO getEmailInfo(CEmailMessage emailMessage);
}
