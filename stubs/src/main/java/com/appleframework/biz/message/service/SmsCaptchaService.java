package com.appleframework.biz.message.service;

/**
 * Stand-in for the appleframework SMS captcha service; the code only injects it.
 */
public interface SmsCaptchaService {
}
