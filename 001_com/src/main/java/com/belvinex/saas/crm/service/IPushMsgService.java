package com.belvinex.saas.crm.service;

import com.belvinex.biz.crm.model.weixin.WeixinNewsMsg;

import java.util.List;

/**
 * @description 消息推送服务
*/
public interface IPushMsgService {

	/**
	 * Each send takes the access token as its first argument.
	 */
	boolean sendNewsMsgByCustom(String accessToken,List<WeixinNewsMsg> news,String openId);
	
	boolean sendTextMsgByCustom(String accessToken,String content,String openId);
	
	boolean sendMsgByTemplate(String accessToken,String json);
}
