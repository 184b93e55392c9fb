/*
 * Holds WeChat OAuth endpoint URLs, built once at class load by adding fixed paths to base hosts
 * read from weixin_open_url or weixin_api_url, with public defaults. Later property changes
 * therefore do not reach them. It also holds three parameter key names.
 */
package com.belvinex.saas.crm.common.util;

import com.appleframework.config.core.PropertyConfigurer;

import org.springframework.stereotype.Component;

@Component
public class WechatConstants {
	public static String C_APPID = "appid";
	public static String C_APPSECRET = "appsecret";
	public static String C_REDIRECT_URL = "redirect_url";

    /** 微信第三方登录url */
	public static final String LOGIN_QR_CODE_URL = PropertyConfigurer.getString("weixin_open_url", "https://open.weixin.qq.com") + "/connect/qrconnect";
	/** 根据code获取access token url*/
    public static final String LOGIN_ACCESS_TOKEN_URL = PropertyConfigurer.getString("weixin_api_url", "https://api.weixin.qq.com") + "/sns/oauth2/access_token";
	/** 根据code获取refresh token url*/
	public static final String LOGIN_REFRESH_TOKEN_URL = PropertyConfigurer.getString("weixin_api_url", "https://api.weixin.qq.com") + "/sns/oauth2/refresh_token";

}
