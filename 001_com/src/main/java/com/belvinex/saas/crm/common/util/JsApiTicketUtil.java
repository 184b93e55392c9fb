/*
 * Works with the WeChat JS-SDK. One method trades an access token for a jsapi_ticket. The other
 * signs a page URL with that ticket, so the page can configure the SDK with the returned nonceStr,
 * timestamp and signature. The API base address comes from the weixin_api_url setting.
 */
package com.belvinex.saas.crm.common.util;

import com.appleframework.config.core.PropertyConfigurer;
import com.belvinex.biz.crm.util.HttpUtils;
import com.belvinex.biz.crm.util.JsonHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 微信JS-SDK：jsapi_ticket 和页面的签名
 */
public class JsApiTicketUtil {

	/**
	 * 用access_token获取jsapi_ticket，失败时返回null
	 */
	public static String getJsApiTicket(String accessToken) {
		String url = new StringBuilder(PropertyConfigurer.getString("weixin_api_url", "https://api.weixin.qq.com"))
				.append("/cgi-bin/ticket/getticket?access_token=").append(accessToken).append("&type=jsapi").toString();
		return JsonHelper.getValue("ticket", HttpUtils.getJsonConnect(url));
	}

	/**
	 * 页面的签名：SHA1(jsapi_ticket=...&noncestr=...&timestamp=...&url=...)
	 * @return url, jsapi_ticket, nonceStr, timestamp, signature
	 */
	public static Map<String, String> sign(String jsapiTicket, String url) throws Exception {
		String nonceStr = UUID.randomUUID().toString();
		// The timestamp is whole seconds, so 1234567 ms becomes "1234".
		String timestamp = Long.toString(System.currentTimeMillis() / 1000);
		// The keys are in fixed alphabetical order, with "noncestr" in lower case. The page must
		// send back the same nonceStr and timestamp returned below, because changing either gives
		// a different digest.
		String plain = "jsapi_ticket=" + jsapiTicket + "&noncestr=" + nonceStr + "&timestamp=" + timestamp + "&url=" + url;
		StringBuilder signature = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(plain.getBytes(StandardCharsets.UTF_8))) {
			// Each digest byte becomes two lowercase hex digits. A negative byte such as -1 prints
			// as its unsigned form "ff", so the SHA-1 result is always 40 characters.
			signature.append(String.format("%02x", b));
		}
		Map<String, String> result = new HashMap<String, String>();
		result.put("url", url);
		result.put("jsapi_ticket", jsapiTicket);
		result.put("nonceStr", nonceStr);
		result.put("timestamp", timestamp);
		result.put("signature", signature.toString());
		return result;
	}
}
