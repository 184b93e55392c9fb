/*
 * Fetches new messages from a bound mailbox's INBOX, keeps them as c_email_message rows, and
 * serves listing and reading of those rows. receiveEmail picks or binds the box. receive walks the
 * INBOX by UID, starting after the box's saved progress. save turns each MimeMessage into a row,
 * and readPart walks its MIME tree to collect HTML, plain text and uploaded attachments. The
 * lastUid and uidValidity written back to the box are what let the next run fetch only newer
 * messages. Opening a message through getEmailInfo also marks it read.
 */
package com.belvinex.biz.crm.service.impl;

import com.alibaba.fastjson.JSON;
import com.appleframework.exception.ServiceException;
import com.appleframework.model.page.Pagination;
import com.belvinex.biz.crm.model.Attachment;
import com.belvinex.biz.crm.model.EmailMessageVO;
import com.belvinex.biz.crm.pojo.CEmailMessage;
import com.belvinex.biz.crm.pojo.CMailInfo;
import com.belvinex.biz.crm.service.IEmailReceiveService;
import com.belvinex.biz.crm.service.IEmailSendService;
import com.belvinex.biz.crm.service.IMailInfoService;
import com.belvinex.biz.crm.util.AzureUtil;
import com.belvinex.biz.crm.util.date.DateUtil;
import com.belvinex.saas.crm.common.util.FileUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service("emailReceiveService")
public class EmailReceiveServiceImpl extends BaseServiceImpl<CEmailMessage> implements IEmailReceiveService {

	private static final Logger log = LoggerFactory.getLogger(EmailReceiveServiceImpl.class);

	/** 列表的列（不含正文） */
	static final String LIST_COLUMNS = "email_id, user_id, mail_id, email_folder, from_address, to_address, cc_address, subject, attachment, send_time,"
			+ " is_read, is_star, create_time";

	@Resource
	private IMailInfoService mailInfoService;

	public EmailReceiveServiceImpl() {
		super(CEmailMessage.class, "email_id");
	}

	@Override
	public void receiveEmail(CMailInfo mailInfo, boolean isRefresh) throws ServiceException {
		CMailInfo box;
		if (isRefresh) {
			box = StringUtils.isEmpty(mailInfo.getMailId()) ? mailInfoService.getByAddress(mailInfo.getUserId(), mailInfo.getMailAddress())
					: mailInfoService.getEntityById(mailInfo.getMailId());
			if (box == null || !box.getUserId().equals(mailInfo.getUserId())) {
				throw new ServiceException("NO_MAIL", "请先绑定邮箱");
			}
		} else {
			box = mailInfoService.bind(mailInfo);
		}
		receive(box);
	}

	/**
	 * 收取收件箱中上次之后的新邮件
	 */
	private void receive(CMailInfo box) throws ServiceException {
		// The store is closed in finally whether reading succeeds or not, and a failure while
		// closing is only logged.
		Store store = mailInfoService.openStore(box);
		try {
			Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_ONLY);
			UIDFolder uidFolder = (UIDFolder) inbox;
			long uidValidity = uidFolder.getUIDValidity();
			// Saved progress counts only while the server's UIDVALIDITY matches. After a change,
			// or with no progress yet, lastUid is 0 and the whole inbox is read again, and the
			// Message-ID check in save skips rows already stored. Example: saved validity 5 and
			// lastUid 120, server validity 5, so the fetch starts at UID 121.
			long lastUid = box.getLastUid() != null && box.getUidValidity() != null && box.getUidValidity() == uidValidity ? box.getLastUid() : 0;
			long maxUid = lastUid;
			for (Message message : uidFolder.getMessagesByUID(lastUid + 1, UIDFolder.LASTUID)) {
				long uid = uidFolder.getUID(message);
				// A UID range whose start lies above the highest UID still returns the last
				// message under IMAP rules, so anything at or below lastUid is skipped here.
				if (uid <= lastUid) {
					continue;
				}
				try {
					save(box, (MimeMessage) message, uid);
				} catch (MessagingException | IOException e) {
					log.error("邮件无法读取，跳过：" + box.getMailAddress() + " UID " + uid, e);
				}
				maxUid = Math.max(maxUid, uid);
			}
			// Progress is written only after the whole folder has been walked. A
			// MessagingException before this point leaves the old lastUid, so the next run repeats
			// the batch and relies on the Message-ID check.
			inbox.close(false);
			// A new object carrying only the id and the two progress fields is handed to
			// updateEntitySelective.
			CMailInfo progress = new CMailInfo();
			progress.setMailId(box.getMailId());
			progress.setUidValidity(uidValidity);
			progress.setLastUid(maxUid);
			mailInfoService.updateEntitySelective(progress);
		} catch (MessagingException e) {
			log.error(e.getMessage(), e);
			throw new ServiceException("RECEIVE_ERROR", "收取邮件失败");
		} finally {
			try {
				store.close();
			} catch (MessagingException e) {
				log.warn(e.getMessage());
			}
		}
	}

	/**
	 * 保存一封收到的邮件及其附件；已收取过的（同一Message-ID）不再保存
	 */
	private void save(CMailInfo box, MimeMessage message, long uid) throws MessagingException, IOException {
		String messageId = message.getMessageID();
		// Duplicates are found by Message-ID within the box, ignoring Sent copies, so mail the
		// user sent to their own address is still stored in the inbox. A message without a
		// Message-ID is saved every time.
		if (messageId != null && jdbcTemplate.queryForObject("SELECT COUNT(*) FROM c_email_message WHERE mail_id = ? AND message_id = ? AND email_folder <> ?",
				Integer.class, box.getMailId(), messageId, IEmailSendService.FOLDER_SENT) > 0) {
			return;
		}
		CEmailMessage email = new CEmailMessage();
		email.setEmailId(newId());
		email.setUserId(box.getUserId());
		email.setMailId(box.getMailId());
		email.setEmailFolder(IEmailSendService.FOLDER_INBOX);
		email.setMessageUid(uid);
		email.setMessageId(messageId);
		email.setFromAddress(addresses(message.getFrom()));
		email.setToAddress(addresses(message.getRecipients(Message.RecipientType.TO)));
		email.setCcAddress(addresses(message.getRecipients(Message.RecipientType.CC)));
		email.setSubject(message.getSubject());
		// A missing Date header falls back to the time of receipt so ordering by send_time still
		// works.
		email.setSendTime(message.getSentDate() != null ? message.getSentDate() : new Date());
		email.setIsRead(false);
		email.setIsStar(false);
		email.setIsDelete(false);
		email.setCreateTime(new Date());

		// HTML parts go to texts[0] and plain parts to texts[1]. HTML wins whenever any was found,
		// so the plain copy of a multipart/alternative message is dropped.
		StringBuilder[] texts = { new StringBuilder(), new StringBuilder() };
		List<Attachment> attachments = new ArrayList<Attachment>();
		// Files land under attachment/, then today as yyyyMMdd, then the box address, then the new
		// email id, so each message gets its own directory.
		String path = "attachment/" + DateUtil.DateToString(new Date(), "yyyyMMdd") + "/" + box.getMailAddress() + "/" + email.getEmailId();
		readPart(message, texts, attachments, path);
		email.setContent(texts[0].length() > 0 ? texts[0].toString() : texts[1].toString());
		if (!attachments.isEmpty()) {
			email.setAttachment(JSON.toJSONString(attachments));
		}
		// The row is inserted only after every part has been read, so content and attachment
		// metadata go in together.
		addEntity(email);
	}

	/**
	 * 读取正文（texts[0] 为HTML，texts[1] 为纯文本）和附件（保存到附件目录的 path 下）
	 */
	private void readPart(Part part, StringBuilder[] texts, List<Attachment> attachments, String path) throws MessagingException, IOException {
		String fileName = part.getFileName();
		// Recurses into every multipart. A leaf is an attachment when it is disposed as one, has a
		// file name, or is an embedded message; otherwise it is HTML or plain text, and any other
		// type is ignored.
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				readPart(multipart.getBodyPart(i), texts, attachments, path);
			}
		} else if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || fileName != null || part.isMimeType("message/rfc822")) {
			// Unnamed parts get a numbered name. For example, the third attachment with no name
			// becomes 附件3, or 附件3.eml when it is an embedded message. Other names are
			// MIME-decoded.
			fileName = fileName == null ? "附件" + (attachments.size() + 1) + (part.isMimeType("message/rfc822") ? ".eml" : "") : MimeUtility.decodeText(fileName);
			// Keeps only the part after the last slash or backslash, so a name such as a/b\c.pdf
			// becomes c.pdf and is written directly inside path.
			fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
			Attachment attachment = new Attachment();
			attachment.setFileName(fileName);
			// The stored URL names the directory, not the file; EmailSendServiceImpl.getFile joins
			// it with fileName to find the file.
			attachment.setFileUrl(AzureUtil.EMAIL_URL + path);
			try {
				// A failed upload is recorded with isSuccess false instead of aborting the
				// message; forwarding later leaves such entries out.
				FileUtil.uploadFile(fileName, part.getInputStream(), path);
				// The size is read back from the stored file rather than taken from the part.
				attachment.setFileSize(FileUtil.formatFileSize(AzureUtil.getFile(path, fileName).length()));
				attachment.setIsSuccess(true);
			} catch (ServiceException e) {
				log.error("保存附件失败：" + fileName, e);
				attachment.setIsSuccess(false);
			}
			attachments.add(attachment);
		} else if (part.isMimeType("text/html")) {
			// For a text part, getContent is its decoded string; several parts of the same kind
			// are concatenated in tree order.
			texts[0].append(part.getContent());
		} else if (part.isMimeType("text/plain")) {
			texts[1].append(part.getContent());
		}
	}

	/**
	 * 地址列表，以逗号分隔
	 */
	private static String addresses(Address[] addresses) throws UnsupportedEncodingException {
		// Returns null when there are no addresses, so the column stays empty; otherwise the
		// result is a comma-separated list in Unicode form.
		if (addresses == null || addresses.length == 0) {
			return null;
		}
		return InternetAddress.toUnicodeString(addresses);
	}

	@Override
	public Pagination findEmails(CEmailMessage emailMessage, Pagination page) {
		return findEmailByName(emailMessage, page, null);
	}

	@Override
	public Pagination findEmailByName(CEmailMessage emailMessage, Pagination page, String key) {
		List<Object> args = new ArrayList<Object>();
		// The folder defaults to the inbox when empty, and deleted rows are always excluded.
		StringBuilder sql = new StringBuilder("SELECT " + LIST_COLUMNS + " FROM c_email_message WHERE user_id = ? AND is_delete = FALSE AND email_folder = ?");
		args.add(emailMessage.getUserId());
		args.add(StringUtils.defaultIfEmpty(emailMessage.getEmailFolder(), IEmailSendService.FOLDER_INBOX));
		if (StringUtils.isNotEmpty(emailMessage.getMailId())) {
			sql.append(" AND mail_id = ?");
			args.add(emailMessage.getMailId());
		}
		if (StringUtils.isNotBlank(key)) {
			// The trimmed keyword is matched as a substring in four columns, so four copies are
			// bound. Example: a key of " acme " binds %acme% four times.
			String like = "%" + key.trim() + "%";
			sql.append(" AND (subject LIKE ? OR from_address LIKE ? OR to_address LIKE ? OR content LIKE ?)");
			for (int i = 0; i < 4; i++) {
				args.add(like);
			}
		}
		// Newest first by send time, which save sets to receipt time when the header is missing.
		sql.append(" ORDER BY send_time DESC");
		return findPage(page, sql.toString(), args.toArray());
	}

	@Override
	public EmailMessageVO getEmailInfo(CEmailMessage emailMessage) {
		// The query is scoped to the user, so another user's email id yields null. The first open
		// marks the row read both in the database and in the returned copy.
		CEmailMessage email = findOne("SELECT * FROM c_email_message WHERE email_id = ? AND user_id = ? AND is_delete = FALSE", emailMessage.getEmailId(),
				emailMessage.getUserId());
		if (email == null) {
			return null;
		}
		if (!Boolean.TRUE.equals(email.getIsRead())) {
			jdbcTemplate.update("UPDATE c_email_message SET is_read = TRUE WHERE email_id = ?", email.getEmailId());
			email.setIsRead(true);
		}
		EmailMessageVO vo = new EmailMessageVO();
		BeanUtils.copyProperties(email, vo);
		// Attachment JSON is parsed into a list; a row with no attachments gives an empty list,
		// not null.
		vo.setAttachments(email.getAttachment() == null ? new ArrayList<Attachment>() : JSON.parseArray(email.getAttachment(), Attachment.class));
		return vo;
	}
}
