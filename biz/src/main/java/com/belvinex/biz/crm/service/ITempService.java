/*
 * Records tracking events: a registered user's session, an email submitted by a trial visitor, and
 * an email being opened.
 */
package com.belvinex.biz.crm.service;

public interface ITempService {

	/**
	 * 记录注册用户的会话
	 */
	void addUserRegSessionId(String userId, String sessionId);

	/**
	 * 记录体验用户提交的邮箱
	 */
	void addExperienceUserEmail(String email, String sessionId);

	/**
	 * 记录邮件被打开
	 */
	void addEmailReadRecord(String reader, String emailId);
}
