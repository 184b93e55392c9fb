/*
 * Requests a new access token from the WeChat token endpoint, using the appId and appsecret
 * settings, and returns the access_token member of the JSON reply.
 */
package com.belvinex.saas.crm.common.util;

import com.appleframework.config.core.PropertyConfigurer;
import com.belvinex.biz.crm.util.HttpUtils;
import com.belvinex.biz.crm.util.JsonHelper;

/**
 * 公众号的access_token
 */
public class WeixinTokenUtil {

	/**
	 * 向微信获取新的access_token，失败时返回null
	 */
	public static String createAccessToken() {
		// Each call asks WeChat for a fresh token; nothing is cached here.
		String url = new StringBuilder(PropertyConfigurer.getString("weixin_api_url", "https://api.weixin.qq.com"))
				.append("/cgi-bin/token?grant_type=client_credential&appid=").append(PropertyConfigurer.getString("appId", ""))
				.append("&secret=").append(PropertyConfigurer.getString("appsecret", "")).toString();
		return JsonHelper.getValue("access_token", HttpUtils.getJsonConnect(url));
	}
}
