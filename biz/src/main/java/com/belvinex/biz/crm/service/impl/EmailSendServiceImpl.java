/*
 * Sends, replies to and forwards mail through a user's bound box over SMTP, saves drafts, and
 * applies bulk folder and flag changes to c_email_message rows. The three sending entry points
 * each build a message and pass it to send. send assembles the MIME message, delivers it, and then
 * writes the Sent row (or turns a draft into it) plus a CUserMailRecord. Client-supplied
 * attachments pass through uploaded, which accepts only existing files under this box's attachment
 * directory, and getFile maps an attachment URL back to its stored file. The sending methods log
 * any exception and return false instead of throwing.
 */
package com.belvinex.biz.crm.service.impl;

import com.alibaba.fastjson.JSON;
import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.model.Attachment;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CEmailMessage;
import com.belvinex.biz.crm.pojo.CMailInfo;
import com.belvinex.biz.crm.pojo.CUserMailRecord;
import com.belvinex.biz.crm.service.IEmailSendService;
import com.belvinex.biz.crm.service.IMailInfoService;
import com.belvinex.biz.crm.service.IUserMailRecordService;
import com.belvinex.biz.crm.util.AzureUtil;
import com.belvinex.biz.crm.util.date.DateUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.util.HtmlUtils;

@Service("emailSendService")
public class EmailSendServiceImpl extends BaseServiceImpl<CEmailMessage> implements IEmailSendService {

	private static final Logger log = LoggerFactory.getLogger(EmailSendServiceImpl.class);

	/** 看起来是HTML的正文 */
	private static final Pattern HTML = Pattern.compile("<(html|body|div|p|br|table|span|img|a)\\b", Pattern.CASE_INSENSITIVE);

	@Resource
	private IMailInfoService mailInfoService;

	@Resource
	private IUserMailRecordService userMailRecordService;

	public EmailSendServiceImpl() {
		super(CEmailMessage.class, "email_id");
	}

	@Override
	public boolean sendEmail(CEmailMessage emailMessage) {
		try {
			CMailInfo box = mailInfoService.getByAddress(emailMessage.getUserId(), emailMessage.getFromAddress().trim());
			if (box == null) {
				log.warn("发件邮箱未绑定：{}", emailMessage.getFromAddress());
				return false;
			}
			CEmailMessage draft = getDraft(emailMessage.getEmailId(), box.getUserId());
			send(box, emailMessage, uploaded(box, emailMessage.getAttachment()), null, draft == null ? null : draft.getEmailId());
			return true;
		} catch (Exception e) {
			log.error("发送邮件失败", e);
			return false;
		}
	}

	@Override
	public boolean replyMessage(CEmailMessage emailMessage, CMailInfo mailInfo) {
		try {
			CEmailMessage original = getMessage(emailMessage.getEmailId());
			CMailInfo box = getBox(mailInfo, original, emailMessage.getUserId());
			if (box == null) {
				return false;
			}
			CEmailMessage reply = new CEmailMessage();
			reply.setUserId(original.getUserId());
			if (StringUtils.isNotBlank(emailMessage.getToAddress())) {
				reply.setToAddress(emailMessage.getToAddress());
			} else {
				reply.setToAddress(FOLDER_SENT.equals(original.getEmailFolder()) ? original.getToAddress() : original.getFromAddress());
			}
			reply.setCcAddress(emailMessage.getCcAddress());
			reply.setSubject(StringUtils.isNotBlank(emailMessage.getSubject()) ? emailMessage.getSubject() : "回复：" + StringUtils.defaultString(original.getSubject()));
			reply.setContent(toHtml(emailMessage.getContent()) + quote(original));
			send(box, reply, uploaded(box, emailMessage.getAttachment()), original.getMessageId(), null);
			return true;
		} catch (Exception e) {
			log.error("回复邮件失败", e);
			return false;
		}
	}

	@Override
	public boolean transpondMessage(CEmailMessage emailMessage, CMailInfo mailInfo) {
		try {
			CEmailMessage original = getMessage(emailMessage.getEmailId());
			CMailInfo box = getBox(mailInfo, original, emailMessage.getUserId());
			if (box == null || StringUtils.isBlank(emailMessage.getToAddress())) {
				return false;
			}
			CEmailMessage transpond = new CEmailMessage();
			transpond.setUserId(original.getUserId());
			transpond.setToAddress(emailMessage.getToAddress());
			transpond.setCcAddress(emailMessage.getCcAddress());
			transpond.setSubject(StringUtils.isNotBlank(emailMessage.getSubject()) ? emailMessage.getSubject() : "转发：" + StringUtils.defaultString(original.getSubject()));
			transpond.setContent(toHtml(emailMessage.getContent()) + quote(original));
			List<Attachment> attachments = new ArrayList<Attachment>();
			if (original.getAttachment() != null) {
				for (Attachment attachment : JSON.parseArray(original.getAttachment(), Attachment.class)) {
					// Keeps entries whose isSuccess is true or missing, dropping only those whose
					// upload failed when the mail was received.
					if (!Boolean.FALSE.equals(attachment.getIsSuccess())) {
						attachments.add(attachment);
					}
				}
			}
			attachments.addAll(uploaded(box, emailMessage.getAttachment()));
			send(box, transpond, attachments, null, null);
			return true;
		} catch (Exception e) {
			log.error("转发邮件失败", e);
			return false;
		}
	}

	@Override
	public void saveDraft(CEmailMessage emailMessage) throws ServiceException {
		CMailInfo box = StringUtils.isEmpty(emailMessage.getMailId()) ? null : mailInfoService.getEntityById(emailMessage.getMailId());
		if (box == null || !box.getUserId().equals(emailMessage.getUserId())) {
			throw new ServiceException("NO_MAIL", "请选择邮箱！");
		}
		List<Attachment> attachments = uploaded(box, emailMessage.getAttachment());
		CEmailMessage draft = getDraft(emailMessage.getEmailId(), box.getUserId());
		CEmailMessage email = new CEmailMessage();
		email.setUserId(box.getUserId());
		email.setMailId(box.getMailId());
		email.setEmailFolder(FOLDER_DRAFT);
		email.setFromAddress(box.getMailAddress());
		email.setToAddress(emailMessage.getToAddress());
		email.setCcAddress(emailMessage.getCcAddress());
		email.setSubject(emailMessage.getSubject());
		email.setContent(emailMessage.getContent());
		email.setAttachment(attachments.isEmpty() ? null : JSON.toJSONString(attachments));
		// sendTime is reset to now on every save, so drafts sort by their last save.
		email.setSendTime(new Date());
		email.setIsRead(true);
		email.setIsStar(false);
		email.setIsDelete(false);
		email.setCreateTime(new Date());
		if (draft == null) {
			addEntity(email);
		} else {
			email.setEmailId(draft.getEmailId());
			updateEntity(email);
		}
	}

	@Override
	public void quantityDealEmailState(BUser user, String[] ids, String emailFolder) throws ServiceException {
		// REMOVE soft-deletes the rows, one of the four folder names moves them, and anything else
		// is rejected with FOLDER_ERROR.
		String folder = emailFolder.trim().toUpperCase();
		List<Object> args = new ArrayList<Object>();
		String set;
		if (REMOVE.equals(folder)) {
			set = "is_delete = TRUE";
		} else if (Arrays.asList(FOLDER_INBOX, FOLDER_SENT, FOLDER_DRAFT, FOLDER_DELETED).contains(folder)) {
			set = "email_folder = ?";
			args.add(folder);
		} else {
			throw new ServiceException("FOLDER_ERROR", "文件夹不正确");
		}
		// Binding order is the optional folder value, then the ids, then the user id, matching the
		// placeholder order; the user_id condition leaves other users' rows untouched.
		args.addAll(Arrays.asList((Object[]) ids));
		args.add(user.getUserId());
		jdbcTemplate.update("UPDATE c_email_message SET " + set + " WHERE email_id IN (" + marks(ids.length) + ") AND user_id = ?", args.toArray());
	}

	@Override
	public void quantityHandleEmail(BUser user, String[] emailIds, String emailFlag) throws ServiceException {
		String set;
		// Flags are trimmed and upper-cased first; only READ, UNREAD, STAR and UNSTAR are
		// accepted.
		switch (emailFlag.trim().toUpperCase()) {
		case "READ":
			set = "is_read = TRUE";
			break;
		case "UNREAD":
			set = "is_read = FALSE";
			break;
		case "STAR":
			set = "is_star = TRUE";
			break;
		case "UNSTAR":
			set = "is_star = FALSE";
			break;
		default:
			throw new ServiceException("FLAG_ERROR", "标记不正确");
		}
		List<Object> args = new ArrayList<Object>(Arrays.asList((Object[]) emailIds));
		args.add(user.getUserId());
		jdbcTemplate.update("UPDATE c_email_message SET " + set + " WHERE email_id IN (" + marks(emailIds.length) + ") AND user_id = ?", args.toArray());
	}

	/**
	 * 通过SMTP发送，保存到已发送（draftId 不为空时由该草稿改为已发送）并记入邮件记录
	 * @param inReplyTo 回复的原邮件的Message-ID
	 */
	private void send(CMailInfo box, CEmailMessage email, List<Attachment> attachments, String inReplyTo, String draftId)
			throws ServiceException, MessagingException, IOException {
		// A session with empty properties is used only to build the message; delivery goes through
		// the transport from openTransport.
		MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
		message.setFrom(new InternetAddress(box.getMailAddress()));
		InternetAddress[] to = parse(email.getToAddress());
		// A blank To list fails with NO_TO before anything is sent or saved.
		if (to.length == 0) {
			throw new ServiceException("NO_TO", "收件人不能为空！");
		}
		message.setRecipients(Message.RecipientType.TO, to);
		message.setRecipients(Message.RecipientType.CC, parse(email.getCcAddress()));
		message.setSubject(email.getSubject(), "UTF-8");
		message.setSentDate(new Date());
		if (inReplyTo != null) {
			// Replies carry the original Message-ID in both In-Reply-To and References so mail
			// clients can thread them.
			message.setHeader("In-Reply-To", inReplyTo);
			message.setHeader("References", inReplyTo);
		}
		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart body = new MimeBodyPart();
		// The wire body is always HTML through toHtml, while the stored content keeps the text as
		// the user wrote it.
		body.setText(toHtml(email.getContent()), "UTF-8", "html");
		multipart.addBodyPart(body);
		for (Attachment attachment : attachments) {
			MimeBodyPart part = new MimeBodyPart();
			part.attachFile(getFile(attachment));
			// File names are B-encoded as UTF-8 so non-ASCII names survive in MIME headers.
			part.setFileName(MimeUtility.encodeText(attachment.getFileName(), "UTF-8", "B"));
			multipart.addBodyPart(part);
		}
		message.setContent(multipart);
		// saveChanges fills in the headers, including Message-ID, which is read below for the Sent
		// row.
		message.saveChanges();
		Transport transport = mailInfoService.openTransport(box);
		// The transport is closed even if delivery throws, and a failed delivery skips all the
		// saving below.
		try {
			transport.sendMessage(message, message.getAllRecipients());
		} finally {
			transport.close();
		}

		CEmailMessage sent = new CEmailMessage();
		sent.setUserId(box.getUserId());
		sent.setMailId(box.getMailId());
		sent.setEmailFolder(FOLDER_SENT);
		sent.setMessageId(message.getMessageID());
		sent.setFromAddress(box.getMailAddress());
		// The stored To is the parsed list, so semicolons and full-width separators come back as
		// comma-separated addresses; Cc keeps the raw input.
		sent.setToAddress(InternetAddress.toUnicodeString(to));
		sent.setCcAddress(email.getCcAddress());
		sent.setSubject(email.getSubject());
		sent.setContent(email.getContent());
		sent.setAttachment(attachments.isEmpty() ? null : JSON.toJSONString(attachments));
		sent.setSendTime(message.getSentDate());
		sent.setIsRead(true);
		sent.setIsStar(false);
		sent.setIsDelete(false);
		sent.setCreateTime(new Date());
		// With a draft id, the row keeps the draft's id and is rewritten as a Sent message.
		if (draftId == null) {
			addEntity(sent);
		} else {
			sent.setEmailId(draftId);
			updateEntity(sent);
		}

		// Each successful send also adds a CUserMailRecord with the Sent row's summary fields.
		CUserMailRecord record = new CUserMailRecord();
		record.setUserId(box.getUserId());
		record.setEmailId(sent.getEmailId());
		record.setFromAddress(sent.getFromAddress());
		record.setToAddress(sent.getToAddress());
		record.setSubject(sent.getSubject());
		record.setSendTime(sent.getSendTime());
		record.setIsDelete(false);
		record.setCreateTime(new Date());
		userMailRecordService.addEntity(record);
	}

	/**
	 * 收件人，多个以逗号或分号分隔
	 */
	private static InternetAddress[] parse(String addresses) throws MessagingException {
		// Blank input gives an empty array, which send rejects for To and accepts for Cc.
		if (StringUtils.isBlank(addresses)) {
			return new InternetAddress[0];
		}
		// Semicolons and full-width semicolons or commas become commas before parsing. Example:
		// "x；y" parses as two addresses. A false strict flag lets loosely formed addresses
		// through.
		return InternetAddress.parse(addresses.replace(';', ',').replace('；', ',').replace('，', ','), false);
	}

	/**
	 * 未删除的邮件，不存在时抛出异常
	 */
	private CEmailMessage getMessage(String emailId) throws ServiceException {
		// No ownership check happens here; getBox compares the owner afterwards.
		CEmailMessage email = findOne("SELECT * FROM c_email_message WHERE email_id = ? AND is_delete = FALSE", emailId);
		if (email == null) {
			throw new ServiceException("NO_EMAIL", "邮件不存在");
		}
		return email;
	}

	/**
	 * 用户的草稿，不是时为null
	 */
	private CEmailMessage getDraft(String emailId, String userId) {
		// An empty id, or an id that is not one of the user's live drafts, gives null, so callers
		// then add a new row.
		if (StringUtils.isEmpty(emailId)) {
			return null;
		}
		return findOne("SELECT * FROM c_email_message WHERE email_id = ? AND user_id = ? AND email_folder = ? AND is_delete = FALSE", emailId, userId,
				FOLDER_DRAFT);
	}

	/**
	 * 发信的邮箱：mailInfo 的 mailId，空时为原邮件所在的邮箱；须为原邮件所属用户的邮箱
	 */
	private CMailInfo getBox(CMailInfo mailInfo, CEmailMessage original, String userId) {
		// Returns null for any ownership mismatch, either of the original or of the chosen box,
		// and callers turn that into a false result rather than an error.
		if (!original.getUserId().equals(userId)) {
			return null;
		}
		String mailId = StringUtils.isNotEmpty(mailInfo.getMailId()) ? mailInfo.getMailId() : original.getMailId();
		CMailInfo box = mailInfoService.getEntityById(mailId);
		return box != null && box.getUserId().equals(original.getUserId()) ? box : null;
	}

	/**
	 * 用户为该邮箱上传的附件（JSON），只能是附件目录中该邮箱的文件
	 * @throws ServiceException 附件不存在
	 */
	private List<Attachment> uploaded(CMailInfo box, String json) throws ServiceException {
		List<Attachment> attachments = new ArrayList<Attachment>();
		if (StringUtils.isBlank(json)) {
			return attachments;
		}
		// For a box, this accepts EMAIL_URL followed by attachment/, eight digits, and the box
		// address, optionally followed by a slash and 32 lowercase hex characters. Another box's
		// directory, or any extra path segment, does not match.
		Pattern own = Pattern.compile(Pattern.quote(AzureUtil.EMAIL_URL) + "attachment/\\d{8}/" + Pattern.quote(box.getMailAddress()) + "(/[0-9a-f]{32})?");
		for (Attachment attachment : JSON.parseArray(json, Attachment.class)) {
			// Every entry must also exist as a file; a single bad entry rejects the whole list
			// with NO_ATTACHMENT.
			if (attachment.getFileUrl() == null || !own.matcher(attachment.getFileUrl()).matches() || !getFile(attachment).isFile()) {
				throw new ServiceException("NO_ATTACHMENT", "附件不存在");
			}
			// Only the name, URL and size are copied from the client's entry, and isSuccess is set
			// to true.
			Attachment file = new Attachment();
			file.setFileName(attachment.getFileName());
			file.setFileUrl(attachment.getFileUrl());
			file.setFileSize(attachment.getFileSize());
			file.setIsSuccess(true);
			attachments.add(file);
		}
		return attachments;
	}

	/**
	 * 附件在附件目录中的文件
	 */
	private static File getFile(Attachment attachment) throws ServiceException {
		// Splits the URL into the directory after EMAIL_URL and joins it with the file name; a URL
		// outside EMAIL_URL fails with NO_ATTACHMENT.
		if (attachment.getFileUrl() == null || !attachment.getFileUrl().startsWith(AzureUtil.EMAIL_URL)) {
			throw new ServiceException("NO_ATTACHMENT", "附件不存在");
		}
		return AzureUtil.getFile(attachment.getFileUrl().substring(AzureUtil.EMAIL_URL.length()), attachment.getFileName());
	}

	/**
	 * 回复和转发时附在正文后的原邮件
	 */
	private static String quote(CEmailMessage original) {
		// The original's header fields are HTML-escaped, while its body goes through toHtml, so an
		// HTML original is quoted as HTML.
		return "<br><br><div>------------------ 原始邮件 ------------------</div>"
				+ "<div>发件人：" + escape((original.getFromAddress())) + "</div>"
				+ "<div>发送时间：" + StringUtils.defaultString(DateUtil.DateToString(original.getSendTime(), "yyyy-MM-dd HH:mm")) + "</div>"
				+ "<div>收件人：" + escape((original.getToAddress())) + "</div>"
				+ "<div>主题：" + escape((original.getSubject())) + "</div><br>"
				+ toHtml(original.getContent());
	}

	private static String escape(String text) {
		return HtmlUtils.htmlEscape(StringUtils.defaultString(text), "UTF-8");
	}

	/**
	 * 正文为HTML；纯文本转义并保留换行
	 */
	private static String toHtml(String content) {
		// Null becomes empty, and a body with any recognised tag is kept as is. Otherwise the text
		// is escaped and its line breaks become <br>. Example: "a\r\nb<c" becomes "a<br>b&lt;c".
		if (content == null) {
			return "";
		}
		if (HTML.matcher(content).find()) {
			return content;
		}
		return escape(content).replace("\r\n", "\n").replace("\n", "<br>");
	}
}
