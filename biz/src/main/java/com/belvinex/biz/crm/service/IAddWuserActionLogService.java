package com.belvinex.biz.crm.service;

import java.util.Map;

/**
 * 保存关注者发来的消息和事件
 */
public interface IAddWuserActionLogService {

	/**
	 * @param msgModel 消息的字段：FromUserName, MsgType, Event, EventKey, Content 等
	 */
	void save(Map<String, String> msgModel);
}
