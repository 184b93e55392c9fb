/*
 * Keeps QR code records in w_qr_code and asks the WeChat API for QR URLs by scene id.
 * getSimpleQrUrl first gets an access token, which is cached in CacheManager for one hour. It then
 * posts the scene request through call, a small HttpURLConnection helper. Any exception on this
 * path is logged and turns into null.
 */
package com.belvinex.biz.crm.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.appleframework.cache.core.CacheManager;
import com.appleframework.config.core.PropertyConfigurer;
import com.belvinex.biz.crm.pojo.WQrCode;
import com.belvinex.biz.crm.service.IWeixinQrCodeService;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;

@Service("weixinQrCodeService")
public class WeixinQrCodeServiceImpl extends BaseServiceImpl<WQrCode> implements IWeixinQrCodeService {

	private Logger log = LoggerFactory.getLogger(WeixinQrCodeServiceImpl.class);

	@Resource
	private CacheManager cacheManager;

	public WeixinQrCodeServiceImpl() {
		super(WQrCode.class, "id");
	}

	@Override
	public WQrCode getQrCodeByUser(String userId) {
		// Ordered so that the user's record with the highest scene id comes first.
		return findOne("SELECT * FROM w_qr_code WHERE user_id = ? ORDER BY scene_id DESC", userId);
	}

	@Override
	public WQrCode getQrCodeBySceneId(int sceneId) {
		return findOne("SELECT * FROM w_qr_code WHERE scene_id = ?", sceneId);
	}

	@Override
	public int getMaxSceneId() {
		// MAX over an empty table is SQL NULL, which is returned as 0.
		Integer max = jdbcTemplate.queryForObject("SELECT MAX(scene_id) FROM w_qr_code", Integer.class);
		return max == null ? 0 : max;
	}

	@Override
	public String getSimpleQrUrl(int sceneId) {
		try {
			// The token is URL-encoded because it goes into the query string; the API base can be
			// changed through weixin_api_url.
			String url = PropertyConfigurer.getString("weixin_api_url", "https://api.weixin.qq.com") + "/cgi-bin/qrcode/create?access_token="
					+ URLEncoder.encode(getAccessToken(), "UTF-8");
			JSONObject answer = JSONObject.parseObject(call(url,
					"{\"action_name\":\"QR_LIMIT_SCENE\",\"action_info\":{\"scene\":{\"scene_id\":" + sceneId + "}}}"));
			// An answer without a url member also yields null, but without a log entry.
			return answer.getString("url");
		} catch (Exception e) {
			log.error("申请微信二维码失败：" + e.getMessage());
			return null;
		}
	}

	/**
	 * 公众号的access_token，缓存中没有或超过一小时时重新获取
	 */
	private String getAccessToken() throws Exception {
		String token = cacheManager.get("WEIXIN_ACCESS_TOKEN", String.class);
		Date time = cacheManager.get("WEIXIN_ACCESS_TOKEN_TIME", Date.class);
		// Refreshes when the token or its time is missing, or when the time is more than 3,600,000
		// ms old; a token stored 3,600,001 ms ago is fetched again.
		if (StringUtils.isEmpty(token) || time == null || time.getTime() + 3600 * 1000 < System.currentTimeMillis()) {
			String url = PropertyConfigurer.getString("weixin_api_url", "https://api.weixin.qq.com") + "/cgi-bin/token?grant_type=client_credential&appid="
					+ URLEncoder.encode(PropertyConfigurer.getString("appId", ""), "UTF-8") + "&secret="
					+ URLEncoder.encode(PropertyConfigurer.getString("appsecret", ""), "UTF-8");
			// An empty or missing access_token in the answer is treated as failure, and nothing is
			// cached.
			token = JSONObject.parseObject(call(url, null)).getString("access_token");
			if (StringUtils.isEmpty(token)) {
				throw new IllegalStateException("获取access_token失败");
			}
			// Token and time are stored under separate keys, so the age check needs both to be
			// present.
			cacheManager.set("WEIXIN_ACCESS_TOKEN", token);
			cacheManager.set("WEIXIN_ACCESS_TOKEN_TIME", new Date());
		}
		return token;
	}

	/**
	 * 调用微信接口：body为空时GET，否则POST
	 */
	private String call(String url, String body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		// Without a body the default request method, GET, is used.
		if (body != null) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// A non-2xx status makes getInputStream throw an IOException, which reaches the caller.
		try (InputStream in = conn.getInputStream()) {
			return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
		}
	}
}
