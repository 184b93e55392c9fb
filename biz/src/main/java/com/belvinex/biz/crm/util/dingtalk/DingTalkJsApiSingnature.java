/*
 * Signs a page for the JS-API by hashing the ticket, nonce, timestamp and URL as a query string
 * with SHA-1 through Utils.
 */
package com.belvinex.biz.crm.util.dingtalk;

/**
 * 钉钉JS-API的签名
 */
public class DingTalkJsApiSingnature {

	/**
	 * 对 "jsapi_ticket=...&noncestr=...&timestamp=...&url=..." 做SHA-1，返回小写十六进制
	 * @param url 调用JS-API的页面地址（不含#及其后部分）
	 */
	public static String getJsApiSingnature(String url, String nonce, Long timeStamp, String jsTicket) throws DingTalkEncryptException {
		return Utils.sha1Hex("jsapi_ticket=" + jsTicket + "&noncestr=" + nonce + "&timestamp=" + timeStamp + "&url=" + url);
	}
}
