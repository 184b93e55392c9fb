/*
 * Sends Weixin messages through the HTTP API and records every attempt. The builder methods wrap
 * content into a WeixinMsg, serialize it to JSON and pass it, with an endpoint path, to
 * sendMsgByAccessToken. That method posts the JSON, reads errcode from the reply and stores a
 * WPushHistory row describing the message and the outcome. Methods without a token parameter read
 * it through getAccess_token, which throws when no token is cached, so they propagate that
 * failure. sendMsgByAccessToken itself only prints network and history errors and reports failure
 * as false.
 */
package com.belvinex.saas.crm.service.impl;

import com.alibaba.fastjson.JSON;
import com.appleframework.cache.core.CacheManager;
import com.appleframework.config.core.PropertyConfigurer;
import com.belvinex.biz.crm.model.weixin.WeixinArticlesMsg;
import com.belvinex.biz.crm.model.weixin.WeixinMsg;
import com.belvinex.biz.crm.model.weixin.WeixinNewsMsg;
import com.belvinex.biz.crm.model.weixin.WeixinTextMsg;
import com.belvinex.biz.crm.pojo.WPushHistory;
import com.belvinex.biz.crm.service.IWeixinPushHistoryService;
import com.belvinex.biz.crm.util.HttpsUtils;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.http.client.ClientProtocolException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class BaseWeixinPush {
	
	private static final Logger log = LoggerFactory.getLogger(BaseWeixinPush.class);
	
	@Resource
	private CacheManager cacheManager;
	
	@Resource
	private IWeixinPushHistoryService weixinPushHistoryService;
	
	/**
	 * Reads the cached key WEIXIN_ACCESS_TOKEN; null or empty throws, so callers never receive an
	 * empty token.
	 */
	public String getAccess_token() throws Exception{
		String access_token = cacheManager.get("WEIXIN_ACCESS_TOKEN", String.class);
		if(!StringUtils.isEmpty(access_token)){
			return access_token;
		}else{
			throw new Exception("redis 中的access_token不存在");
		}
	}
	
	/**
	 * 微信图文消息推送（直接根据accesstoken）
	 * @return
	 */
	@Deprecated
	public boolean sendNewsMsg(String access_token,List<WeixinNewsMsg> news,String openId){
		
		// Wraps the news list in an articles object and sends it as msgtype news to message/send,
		// with the token the caller supplies.
		WeixinArticlesMsg articles = new WeixinArticlesMsg();
		articles.setArticles(news);
		
		WeixinMsg sendMsg = new WeixinMsg();
		sendMsg.setTouser(openId);
		sendMsg.setMsgtype("news");
		sendMsg.setNews(articles);
		
		String json = sendMsg.tojson(sendMsg);
		log.info("图文消息json:" + json);
		
		// The base host comes from weixin_api_url with a default. The path ends in access_token=
		// because sendMsgByAccessToken appends the token directly.
		return sendMsgByAccessToken(access_token, PropertyConfigurer.getString("weixin_api_url", "https://api.weixin.qq.com") + "/cgi-bin/message/send?access_token=", json);
	}
	
	/**
	 * 微信文本消息推送（直接根据accesstoken）
	 * @return
	 */
	@Deprecated
	public boolean sendTextMsg(String access_token,String content,String openId){
		
		WeixinTextMsg text = new WeixinTextMsg();
		text.setContent(content);
		
		WeixinMsg sendMsg = new WeixinMsg();
		sendMsg.setTouser(openId);
		sendMsg.setMsgtype("text");
		sendMsg.setText(text);
		
		String json = sendMsg.tojson(sendMsg);
		log.info("文本消息json:" + json);
		return sendMsgByAccessToken(access_token, PropertyConfigurer.getString("weixin_api_url", "https://api.weixin.qq.com") + "/cgi-bin/message/send?access_token=", json);
	}
	
	/**
	 * 微信图文消息推送，客服接口
	 * @return
	 */
	public boolean sendArticleMsgByCustom(List<WeixinNewsMsg> news,String openId) throws Exception{
		
		// Same payload as sendNewsMsg, but sent to the custom-service endpoint with the cached
		// token.
		WeixinArticlesMsg articles = new WeixinArticlesMsg();
		articles.setArticles(news);
		
		WeixinMsg sendMsg = new WeixinMsg();
		sendMsg.setTouser(openId);
		sendMsg.setMsgtype("news");
		sendMsg.setNews(articles);
		
		String json = sendMsg.tojson(sendMsg);
		// getAccess_token runs before the post, so a missing token throws before any request is
		// made or any history row is written.
		return sendMsgByAccessToken(getAccess_token(), PropertyConfigurer.getString("weixin_api_url", "https://api.weixin.qq.com") + "/cgi-bin/message/custom/send?access_token=", json);
	}
	
	/**
	 * 微信文本消息推送，客服接口
	 * @return
	 */
	public boolean sendTextMsgByCustom(String content,String openId) throws Exception{
		
		// Text counterpart of sendArticleMsgByCustom, with the same cached-token behaviour.
		WeixinTextMsg text = new WeixinTextMsg();
		text.setContent(content);
		
		WeixinMsg sendMsg = new WeixinMsg();
		sendMsg.setTouser(openId);
		sendMsg.setMsgtype("text");
		sendMsg.setText(text);
		
		String json = sendMsg.tojson(sendMsg);
		return sendMsgByAccessToken(getAccess_token(), PropertyConfigurer.getString("weixin_api_url", "https://api.weixin.qq.com") + "/cgi-bin/message/custom/send?access_token=", json);
	}
	
	/**
	 * 根据模版消息推送微信消息
	 * @param json
	 * @return
	 * @throws Exception
	 */
	public boolean sendMsgByTemplate(String json) throws Exception{
		// The JSON is posted unchanged, so it must already be a complete template payload. The
		// history step recognises it by its template_id key.
		return sendMsgByAccessToken(getAccess_token(), PropertyConfigurer.getString("weixin_api_url", "https://api.weixin.qq.com") + "/cgi-bin/message/template/send?access_token=", json);
	}
	
	/**
	 * 微信消息发送
	 * @param access_token
	 * @param sendurl
	 * @param json
	 * @return
	 */
	public boolean sendMsgByAccessToken(String access_token,String sendurl,String json){
		// The token is appended raw, so sendurl must end with "access_token=".
		StringBuilder url = new StringBuilder(sendurl);
		url.append(access_token);
		
		String result = null;
		boolean resultFlag = false;
		try {
			log.debug(json);
			// If any of the caught exceptions occurs, result stays null, the stack trace is
			// printed and execution continues to the parsing and history steps.
			result = HttpsUtils.postMethod(url.toString(), json);
			log.debug("消息推送结果:" + result);
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		// When there is no parsed reply, map is null and resultFlag stays false.
		Map<String, Object> map = JSON.parseObject(result, Map.class);
		if (map != null) {
			// Success requires errcode 0. For example, a reply with errcode 0 gives true, and one
			// with errcode 40001 gives false.
			int errcode = (Integer) map.get("errcode");
			if (errcode == 0) {
				resultFlag = true;
			}
		}
		
		//添加推送记录
		try {
			// History is recorded whatever the outcome. Its own failures are only printed, so the
			// return value reflects the send alone.
			JSONObject jsonObject = JSONObject.fromObject(json);
			Map<String, Object> data = JSONObject.fromObject(jsonObject);
			
			WPushHistory pushHistory = new WPushHistory();
			pushHistory.setOpenId((String) data.get("touser"));
			
			// The type is "template" when the payload carries a template_id; otherwise it is
			// msgtype, which the builders set to "text" or "news".
			if(!StringUtils.isEmpty((String) data.get("template_id"))){
				pushHistory.setPushType("template");
			}else{
				pushHistory.setPushType((String) data.get("msgtype"));
			}

			// For news, title and url come from the first article. Other types use a top-level
			// url, which is null when absent.
			if("news".equals(pushHistory.getPushType())){
				JSONObject newsJson = JSONObject.fromObject(data.get("news"));
				Map<String, Object> newsData = JSONObject.fromObject(newsJson);
				pushHistory.setTitle(getItem((JSONArray) newsData.get("articles"), 0, "title"));
				pushHistory.setUrl(getItem((JSONArray) newsData.get("articles"), 0, "url"));
			}else{
				pushHistory.setUrl((String) data.get("url"));
			}	
			
			// The full request JSON and the raw reply are both stored; pushResult is 1 for success
			// and 0 otherwise.
			pushHistory.setContent(json);
			pushHistory.setPushTime(new Date());
			pushHistory.setPushResult(resultFlag ? 1 : 0);
			pushHistory.setResultMsg(result);
			pushHistory.setCreateTime(new Date());
			weixinPushHistoryService.addEntity(pushHistory);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return resultFlag;
	}
	
    /**
     * Returns the value under key in the element at index, but only when the array is long enough
     * and the value is a String. For example, index 0 of an empty array gives null.
     */
    private static String getItem(JSONArray array, int index, String key)  
    {  
        String result = null;  
        if (array != null && array.size() > index)  
        {  
            JSONObject jsonObject = JSONObject.fromObject(array.get(index));  
            Map<String, Object> data = JSONObject.fromObject(jsonObject);  
            if (data.get(key) instanceof String)  
            {  
                result = (String) data.get(key);  
            }  
        }  
        return result;  
    } 
}
