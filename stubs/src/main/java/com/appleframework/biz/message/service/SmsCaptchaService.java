package com.appleframework.biz.message.service;

/**
 * Stand-in for the appleframework SMS captcha service; the code only injects it (the captcha codes are sent
 * through the project's own ICaptchaService and SmsSendService).
 */
public class SmsCaptchaService {
}
