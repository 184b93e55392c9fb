package com.appleframework.biz.message.service;

import java.util.Map;

import com.appleframework.exception.AppleException;

/**
 * Stand-in for the appleframework SMS service: sends a templated text message.
 */
public interface SmsSendService {

	void send(String app, String template, String mobile, Map<String, String> data) throws AppleException;
}
