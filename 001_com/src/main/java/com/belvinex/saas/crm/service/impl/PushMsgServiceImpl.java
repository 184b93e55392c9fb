/*
 * Provides the IPushMsgService operations on top of BaseWeixinPush, using a token the caller
 * supplies rather than the cached one. Each method builds the payload, picks the endpoint path and
 * delegates to sendMsgByAccessToken. Every send is therefore posted, checked for errcode 0 and
 * recorded in push history exactly as in the base class. The three-argument sendTextMsgByCustom
 * sits alongside the base class's two-argument cached-token version.
 */
package com.belvinex.saas.crm.service.impl;

import com.appleframework.config.core.PropertyConfigurer;
import com.belvinex.biz.crm.model.weixin.WeixinArticlesMsg;
import com.belvinex.biz.crm.model.weixin.WeixinMsg;
import com.belvinex.biz.crm.model.weixin.WeixinNewsMsg;
import com.belvinex.biz.crm.model.weixin.WeixinTextMsg;
import com.belvinex.saas.crm.service.IPushMsgService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("pushMsgService")
public class PushMsgServiceImpl extends BaseWeixinPush implements IPushMsgService {
	
	private static final Logger log = LoggerFactory.getLogger(PushMsgServiceImpl.class);
	
	/**
	 * 微信图文消息推送（直接根据accesstoken），客服接口
	 * @return
	 */
	@Override
	public boolean sendNewsMsgByCustom(String access_token,List<WeixinNewsMsg> news,String openId){
		
		// News goes to the custom-service endpoint, unlike the base sendNewsMsg, which uses
		// message/send.
		WeixinArticlesMsg articles = new WeixinArticlesMsg();
		articles.setArticles(news);
		
		WeixinMsg sendMsg = new WeixinMsg();
		sendMsg.setTouser(openId);
		sendMsg.setMsgtype("news");
		sendMsg.setNews(articles);
		
		String json = sendMsg.tojson(sendMsg);
		log.info("图文消息json:" + json);
		
		return sendMsgByAccessToken(access_token, PropertyConfigurer.getString("weixin_api_url", "https://api.weixin.qq.com") + "/cgi-bin/message/custom/send?access_token=", json);
	}
	
	/**
	 * 微信文本消息推送（直接根据accesstoken），客服接口
	 * @return
	 */
	@Override
	public boolean sendTextMsgByCustom(String access_token,String content,String openId){
		
		// AccountRemindServiceImpl calls this with a token obtained from WeixinAPI.
		WeixinTextMsg text = new WeixinTextMsg();
		text.setContent(content);
		
		WeixinMsg sendMsg = new WeixinMsg();
		sendMsg.setTouser(openId);
		sendMsg.setMsgtype("text");
		sendMsg.setText(text);
		
		String json = sendMsg.tojson(sendMsg);
		log.info("文本消息json:" + json);
		return sendMsgByAccessToken(access_token, PropertyConfigurer.getString("weixin_api_url", "https://api.weixin.qq.com") + "/cgi-bin/message/custom/send?access_token=", json);
	}
	
	/**
	 * 根据模版消息推送微信消息
	 * @param json
	 * @return
	 */
	@Override
	public boolean sendMsgByTemplate(String access_token,String json){
		// The JSON must be a complete template payload; it is posted unchanged and logged in
		// history as type template.
		return sendMsgByAccessToken(access_token, PropertyConfigurer.getString("weixin_api_url", "https://api.weixin.qq.com") + "/cgi-bin/message/template/send?access_token=", json);
	}
	
}
