/*
 * Maps each message type constant to its lowercase wire string, which getName returns.
 */
package com.belvinex.biz.crm.model.weixin;

/**
 * 微信消息类型：文本、事件、图片、语音、图文
 */
public enum MsgType {
	TEXT("text"), EVENT("event"), IMAGE("image"), VOICE("voice"), NEWS("news");

	private final String name;

	private MsgType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
