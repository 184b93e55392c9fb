/*
 * Stores binding captcha records in w_bind_captcha keyed by open id; merge replaces any earlier
 * record for the same open id with a freshly stamped one.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.pojo.WBindCaptcha;
import com.belvinex.biz.crm.service.IWeixinBindCaptchaService;

import java.util.Date;

import org.springframework.stereotype.Service;

@Service("weixinBindCaptchaService")
public class WeixinBindCaptchaServiceImpl extends BaseServiceImpl<WBindCaptcha> implements IWeixinBindCaptchaService {

	public WeixinBindCaptchaServiceImpl() {
		super(WBindCaptcha.class, "open_id");
	}

	@Override
	public void merge(WBindCaptcha bindCaptcha) {
		// Deleting first leaves no older record for this open id beside the new one.
		deleteById(bindCaptcha.getOpenId());
		bindCaptcha.setCreateTime(new Date());
		addEntity(bindCaptcha);
	}

	@Override
	public void deleteById(String openId) {
		jdbcTemplate.update("DELETE FROM w_bind_captcha WHERE open_id = ?", openId);
	}
}
