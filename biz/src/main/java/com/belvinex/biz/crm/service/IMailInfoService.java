package com.belvinex.biz.crm.service;

import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CMailInfo;

import java.util.List;

import javax.mail.Store;
import javax.mail.Transport;

/**
 * 用户绑定的个人邮箱
 */
public interface IMailInfoService {

	/**
	 * 用户绑定的邮箱
	 */
	List<CMailInfo> findByUser(BUser user);

	CMailInfo getEntityById(String mailId);

	/**
	 * 用户绑定的某个邮箱，没有时为null
	 */
	CMailInfo getByAddress(String userId, String mailAddress);

	/**
	 * 绑定邮箱：用账号和密码登录收件和发件服务器，成功后保存（已绑定的更新密码和服务器）
	 * @param mailInfo userId, mailAddress, mailPassword, imapHost, imapPort, smtpHost, smtpPort
	 * @return 保存的邮箱
	 * @throws ServiceException 信息不全、密码错误或服务器连接失败
	 */
	CMailInfo bind(CMailInfo mailInfo) throws ServiceException;

	/**
	 * 登录已绑定邮箱的收件服务器（IMAP）
	 */
	Store openStore(CMailInfo mailInfo) throws ServiceException;

	/**
	 * 登录已绑定邮箱的发件服务器（SMTP）
	 */
	Transport openTransport(CMailInfo mailInfo) throws ServiceException;

	/**
	 * 记录收件进度：uidValidity, lastUid
	 */
	void updateEntitySelective(CMailInfo mailInfo);
}
