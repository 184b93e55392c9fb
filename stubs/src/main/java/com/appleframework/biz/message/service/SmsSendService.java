package com.appleframework.biz.message.service;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.appleframework.exception.AppleException;

/**
 * Stand-in for the appleframework SMS service (the SMS gateway): instead of sending a templated text message,
 * it writes the message with its phone number on one line of the application's log.
 */
public class SmsSendService {

	private static final Logger log = LoggerFactory.getLogger(SmsSendService.class);

	public void send(String app, String template, String mobile, Map<String, String> data) throws AppleException {
		log.info("SMS to {} [{}/{}]: {}", mobile, app, template, data);
	}
}
