/*
 * Stores, reads and removes the bind captcha kept for each follower openId.
 */
package com.belvinex.biz.crm.service;

import com.belvinex.biz.crm.pojo.WBindCaptcha;

/**
 * 扫码绑定的验证码，以关注者的openId为主键
 */
public interface IWeixinBindCaptchaService {

	/**
	 * 保存，已有时覆盖
	 */
	void merge(WBindCaptcha bindCaptcha);

	WBindCaptcha getEntityById(String openId);

	void deleteById(String openId);
}
