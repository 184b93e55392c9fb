package com.belvinex.biz.crm.service;

import com.appleframework.exception.AppleException;

/**
 * 短信验证码
 */
public interface ICaptchaService {

	/**
	 * 生成并发送验证码；一分钟内重复发送时错误码 CAPTCHA_INTERVAL
	 */
	void sendCapthcha(String app, String code, String mobile) throws AppleException;

	/**
	 * 校验验证码，有效期内且未使用过的才正确，校验通过后作废
	 */
	boolean checkCaptcha(String app, String code, String mobile, String captcha);
}
