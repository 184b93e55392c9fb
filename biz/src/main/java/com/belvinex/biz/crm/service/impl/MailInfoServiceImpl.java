/*
 * Binds mail accounts to users and opens IMAP stores and SMTP transports for them. bind checks the
 * input, encrypts the password with DES, and opens and closes a connection to each server to prove
 * the login works. It then inserts or updates the row for that user and address. openStore and
 * openTransport decrypt the stored password on every call, so they expect ciphertext in the
 * record. Connection, login and decryption failures are turned into ServiceException codes.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CMailInfo;
import com.belvinex.biz.crm.service.IMailInfoService;
import com.belvinex.biz.crm.util.DES;

import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("mailInfoService")
public class MailInfoServiceImpl extends BaseServiceImpl<CMailInfo> implements IMailInfoService {

	private static final Logger log = LoggerFactory.getLogger(MailInfoServiceImpl.class);

	/** 连接和读写的超时（毫秒） */
	private static final String TIMEOUT = "15000";

	public MailInfoServiceImpl() {
		super(CMailInfo.class, "mail_id");
	}

	@Override
	public List<CMailInfo> findByUser(BUser user) {
		return query("SELECT * FROM c_mail_info WHERE user_id = ? ORDER BY create_time", user.getUserId());
	}

	@Override
	public CMailInfo getByAddress(String userId, String mailAddress) {
		return findOne("SELECT * FROM c_mail_info WHERE user_id = ? AND mail_address = ?", userId, mailAddress);
	}

	@Override
	public CMailInfo bind(CMailInfo mailInfo) throws ServiceException {
		String address = StringUtils.trimToNull(mailInfo.getMailAddress());
		if (address == null || StringUtils.isEmpty(mailInfo.getMailPassword())) {
			throw new ServiceException("NO_ACCOUNT", "请输入邮箱账号和密码");
		}
		if (StringUtils.isBlank(mailInfo.getImapHost()) || StringUtils.isBlank(mailInfo.getSmtpHost())) {
			throw new ServiceException("NO_HOST", "请输入收件服务器和发件服务器");
		}
		CMailInfo box = new CMailInfo();
		box.setUserId(mailInfo.getUserId());
		box.setMailAddress(address);
		box.setImapHost(mailInfo.getImapHost().trim());
		// Missing ports default to 143 for IMAP and 25 for SMTP.
		box.setImapPort(mailInfo.getImapPort() == null ? 143 : mailInfo.getImapPort());
		box.setSmtpHost(mailInfo.getSmtpHost().trim());
		box.setSmtpPort(mailInfo.getSmtpPort() == null ? 25 : mailInfo.getSmtpPort());
		try {
			// Encryption must happen before the connection checks, because openStore and
			// openTransport decrypt the password through password().
			box.setMailPassword(DES.encryptDES(mailInfo.getMailPassword()));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new ServiceException("ENCRYPT_ERROR", "系统错误");
		}
		// 验证收件和发件服务器的账号密码
		close(openStore(box));
		// These connections only verify the login, and a failure throws before anything is saved.
		close(openTransport(box));

		// The user and address decide between insert and update. On update the existing mail_id is
		// reused and the row is read back.
		CMailInfo old = getByAddress(box.getUserId(), address);
		if (old == null) {
			box.setCreateTime(new Date());
			addEntity(box);
			return box;
		}
		box.setMailId(old.getMailId());
		updateEntitySelective(box);
		return getEntityById(old.getMailId());
	}

	@Override
	public Store openStore(CMailInfo mailInfo) throws ServiceException {
		// Only port 993 switches to imaps; any other or null port uses plain imap.
		boolean ssl = mailInfo.getImapPort() != null && mailInfo.getImapPort() == 993;
		String protocol = ssl ? "imaps" : "imap";
		Properties props = new Properties();
		// The property keys must use the same protocol name that is passed to getStore, or the
		// timeouts are ignored.
		props.put("mail." + protocol + ".connectiontimeout", TIMEOUT);
		props.put("mail." + protocol + ".timeout", TIMEOUT);
		try {
			Store store = Session.getInstance(props).getStore(protocol);
			store.connect(mailInfo.getImapHost(), mailInfo.getImapPort(), mailInfo.getMailAddress(), password(mailInfo));
			return store;
		} catch (AuthenticationFailedException e) {
			throw new ServiceException("LOGIN_ERROR", "邮箱账号或密码错误");
		} catch (MessagingException e) {
			log.error(e.getMessage(), e);
			throw new ServiceException("IMAP_ERROR", "连接收件服务器失败");
		}
	}

	@Override
	public Transport openTransport(CMailInfo mailInfo) throws ServiceException {
		int port = mailInfo.getSmtpPort() == null ? 25 : mailInfo.getSmtpPort();
		// Port 465 uses smtps, 587 uses smtp with STARTTLS, and any other port, such as 25, uses
		// plain smtp.
		String protocol = port == 465 ? "smtps" : "smtp";
		Properties props = new Properties();
		props.put("mail." + protocol + ".auth", "true");
		props.put("mail." + protocol + ".connectiontimeout", TIMEOUT);
		props.put("mail." + protocol + ".timeout", TIMEOUT);
		if (port == 587) {
			// The key is fixed to mail.smtp because port 587 always maps to the smtp protocol.
			props.put("mail.smtp.starttls.enable", "true");
		}
		try {
			Transport transport = Session.getInstance(props).getTransport(protocol);
			transport.connect(mailInfo.getSmtpHost(), port, mailInfo.getMailAddress(), password(mailInfo));
			return transport;
		} catch (AuthenticationFailedException e) {
			throw new ServiceException("LOGIN_ERROR", "邮箱账号或密码错误");
		} catch (MessagingException e) {
			log.error(e.getMessage(), e);
			throw new ServiceException("SMTP_ERROR", "连接发件服务器失败");
		}
	}

	/**
	 * 保存的密文解密为邮箱密码
	 */
	private String password(CMailInfo mailInfo) throws ServiceException {
		try {
			// Any decryption failure is reported as PASSWORD_ERROR, which asks the user to bind
			// the mailbox again.
			return DES.decryptDES(mailInfo.getMailPassword());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new ServiceException("PASSWORD_ERROR", "邮箱密码已失效，请重新绑定邮箱");
		}
	}

	/**
	 * Errors on close are logged and swallowed, so a login check that succeeded is not failed by a
	 * close problem.
	 */
	private static void close(AutoCloseable service) {
		try {
			service.close();
		} catch (Exception e) {
			log.warn("关闭邮件服务器连接失败", e);
		}
	}
}
