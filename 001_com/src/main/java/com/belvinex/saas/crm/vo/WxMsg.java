/*
 * Wraps a plain reply string; toString returns it unchanged, so it can be written as the response
 * body.
 */
package com.belvinex.saas.crm.vo;

/**
 * 回复微信服务器的文本（echostr、success、error）
 */
public class WxMsg {

	private String msg;

	public WxMsg(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}

	@Override
	public String toString() {
		return msg;
	}
}
