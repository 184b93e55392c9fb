package com.belvinex.biz.crm.service;

import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CEmailMessage;
import com.belvinex.biz.crm.pojo.CMailInfo;

/**
 * 个人邮箱：发送（SMTP）、回复、转发、草稿，邮件的移动和标记
 */
public interface IEmailSendService {

	/** 收件箱 */
	String FOLDER_INBOX = "INBOX";
	/** 已发送 */
	String FOLDER_SENT = "SENT";
	/** 草稿箱 */
	String FOLDER_DRAFT = "DRAFT";
	/** 已删除 */
	String FOLDER_DELETED = "DELETED";
	/** 彻底删除（不是文件夹） */
	String REMOVE = "REMOVE";

	/**
	 * 用发件人（用户绑定的邮箱 fromAddress）发送邮件，保存到已发送并记入邮件记录；emailId 为草稿时由草稿箱移到已发送
	 * @param emailMessage userId, fromAddress, toAddress, ccAddress, subject, content, attachment（上传的附件JSON）
	 * @return 是否发送成功
	 */
	boolean sendEmail(CEmailMessage emailMessage);

	/**
	 * 回复用户（userId）的邮件 emailId：收件人默认为原发件人，正文后附原邮件
	 * @param mailInfo 发信的邮箱 mailId，空时为原邮件所在的邮箱
	 */
	boolean replyMessage(CEmailMessage emailMessage, CMailInfo mailInfo);

	/**
	 * 转发用户（userId）的邮件 emailId 给 toAddress，带原邮件的附件
	 * @param mailInfo 发信的邮箱 mailId，空时为原邮件所在的邮箱
	 */
	boolean transpondMessage(CEmailMessage emailMessage, CMailInfo mailInfo);

	/**
	 * 存至草稿箱（用户 userId 的邮箱 mailId）；emailId 为已有草稿时修改
	 * @throws ServiceException 邮箱不存在或不是该用户的
	 */
	void saveDraft(CEmailMessage emailMessage) throws ServiceException;

	/**
	 * 把用户的邮件移到文件夹 emailFolder（INBOX, SENT, DRAFT, DELETED），REMOVE 为彻底删除
	 * @throws ServiceException 文件夹不正确
	 */
	void quantityDealEmailState(BUser user, String[] ids, String emailFolder) throws ServiceException;

	/**
	 * 标记用户的邮件：READ 已读, UNREAD 未读, STAR 星标, UNSTAR 取消星标
	 * @throws ServiceException 标记不正确
	 */
	void quantityHandleEmail(BUser user, String[] emailIds, String emailFlag) throws ServiceException;
}
