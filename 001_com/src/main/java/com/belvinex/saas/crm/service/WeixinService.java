package com.belvinex.saas.crm.service;

import com.belvinex.biz.crm.pojo.WUser;
import com.belvinex.saas.crm.common.weixin.WeixinRequestMsg;

import java.io.IOException;

/**
 * 微信服务
 * 
 * 
 * @ClassName         : WeixinService.java
 */
public interface WeixinService {
	
	/**
	 * 订阅
	 * @param msg
	 * @return
	 * @throws IOException 
	 */
	public WeixinRequestMsg subscribe(WeixinRequestMsg msg) throws IOException;
	
	/**
	 * 新增微信用户
	 * @param openId
	 * @return
	 */
	public WUser addWUser(String openId);
	
	/**
	 * 更新微信用户信息
	 * @param openId
	 * @return
	 */
	public WUser updateWUserInfo(String openId);
	
	/**
	 * 取消订阅
	 * @param msg
	 */
	public void unsubscribe(WeixinRequestMsg msg);
	
	/**
	 * 已订阅
	 * @param msg
	 * @return
	 */
	public WeixinRequestMsg alreadySubscribe(WeixinRequestMsg msg) throws IOException;
	
	/**
	 * 其它事件，微信不传任何参数，除去上面已处理的默认事：	  text/image/voice/shortvideo/location/link
	 * @param msg
	 * @return
	 * @throws Exception
	 */
	public WeixinRequestMsg otherEvent(WeixinRequestMsg msg) throws Exception;
	
	/**
	 * 处理文本消息(除事件类型)
	 * @param msg
	 * @param wuser
	 * @param content
	 * @param queryType
	 * @return
	 */
	public WeixinRequestMsg handleTextMsg(WeixinRequestMsg msg,WUser wuser,String content,String queryType);
	
	
	
	/**
	 * 获取回复消息
	 * @param msg
	 * @return
	 */
	public WeixinRequestMsg getResponseMsg(WeixinRequestMsg msg);
	
	
	/**
	 * 欢迎信息，按用户绑定情况输出不同的信息
	 * @param msg
	 * @param wuser
	 * @return
	 */
	public String welcomeContent(WeixinRequestMsg msg,WUser wuser);
	

	
}
