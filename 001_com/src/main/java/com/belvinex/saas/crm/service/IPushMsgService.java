package com.belvinex.saas.crm.service;

import com.belvinex.biz.crm.model.weixin.WeixinNewsMsg;

import java.util.List;

/**
 * @description 消息推送服务
*/
public interface IPushMsgService {

	/**
	 * Custom sends need the account appId; the template send takes none.
	 */
	boolean sendNewsMsgByCustom(String openId,List<WeixinNewsMsg> msgList,String appId);
	
	boolean sendTextMsgByCustom(String openId,String content,String appId);
	
	boolean sendMsgByTemplate(String openId,String templateId);
}
