package com.appleframework.biz.message.service;

import java.util.Map;

import com.appleframework.exception.AppleException;

/**
 * Stand-in for the appleframework mail service: sends a templated mail.
 */
public interface MailSendService {

	void send(String app, String template, String to, Map<String, String> data, String subject) throws AppleException;
}
