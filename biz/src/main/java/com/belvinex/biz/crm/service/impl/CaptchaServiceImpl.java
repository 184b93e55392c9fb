/*
 * Sends and checks six-digit SMS verification codes, stored in b_captcha under app, code and
 * mobile. sendCapthcha refuses a new code when one was created for the same key within the last
 * minute, stores the new one as unused, then passes it to the SMS sender. checkCaptcha accepts a
 * stored, unused code younger than ten minutes and marks it used, so each code passes at most
 * once.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.biz.message.service.SmsSendService;
import com.appleframework.exception.AppleException;
import com.belvinex.biz.crm.service.ICaptchaService;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service("captchaService")
public class CaptchaServiceImpl implements ICaptchaService {

	/** 两次发送的最短间隔 */
	private static final long SEND_INTERVAL = 60 * 1000L;

	/** 验证码有效期 */
	private static final long VALID_TIME = 10 * 60 * 1000L;

	private final SecureRandom random = new SecureRandom();

	@Resource
	private JdbcTemplate jdbcTemplate;

	@Resource
	private SmsSendService smsSendService;

	@Override
	public void sendCapthcha(String app, String code, String mobile) throws AppleException {
		long now = System.currentTimeMillis();
		// Rows count toward the interval whether used or not.
		Integer recent = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM b_captcha WHERE app = ? AND code = ? AND mobile = ? AND create_time > ?",
				Integer.class, app, code, mobile, new Timestamp(now - SEND_INTERVAL));
		if (recent > 0) {
			throw new AppleException("CAPTCHA_INTERVAL", "一分钟内只能发送一次");
		}
		// nextInt(1000000) yields 0 to 999999, and %06d zero-pads it, so 4217 is sent as "004217".
		String captcha = String.format("%06d", random.nextInt(1000000));
		jdbcTemplate.update("INSERT INTO b_captcha (app, code, mobile, captcha, create_time, used) VALUES (?, ?, ?, ?, ?, FALSE)",
				app, code, mobile, captcha, new Timestamp(now));
		smsSendService.send(app, "captcha", mobile, Collections.singletonMap("captcha", captcha));
	}

	@Override
	public boolean checkCaptcha(String app, String code, String mobile, String captcha) {
		List<Long> ids = jdbcTemplate.queryForList("SELECT id FROM b_captcha WHERE app = ? AND code = ? AND mobile = ? AND captcha = ?"
				+ " AND used = FALSE AND create_time > ?", Long.class, app, code, mobile, captcha,
				new Timestamp(System.currentTimeMillis() - VALID_TIME));
		if (ids.isEmpty()) {
			return false;
		}
		// The used = FALSE guard makes this update touch zero rows if another request marked the
		// row first, so two concurrent checks of one code cannot both return true.
		return jdbcTemplate.update("UPDATE b_captcha SET used = TRUE WHERE id = ? AND used = FALSE", ids.get(0)) == 1;
	}
}
