/*
 * Reads the DingTalk suite callback settings through PropertyConfigurer: CREATE_SUITE_KEY is fixed
 * once when the class loads, while the token, AES key and suite key are looked up again on every
 * getter call.
 */
package com.belvinex.saas.crm.dingtalk;

import com.appleframework.config.core.PropertyConfigurer;

/**
 * 钉钉套件的回调配置：token、数据加密密钥（43位）和suiteKey
 */
public class Env {

	/**
	 * 创建套件时钉钉验证回调地址所用的suiteKey（套件还没有suiteKey）
	 */
	public static final String CREATE_SUITE_KEY = PropertyConfigurer.getString("dingtalk_create_suite_key", "suite4xxxxxxxxxxxxxxx");

	public static String getToken() {
		return PropertyConfigurer.getString("dingtalk_token", "");
	}

	public static String getAesKey() {
		return PropertyConfigurer.getString("dingtalk_aes_key", "");
	}

	public static String getSuiteKey() {
		return PropertyConfigurer.getString("dingtalk_suite_key", "");
	}
}
