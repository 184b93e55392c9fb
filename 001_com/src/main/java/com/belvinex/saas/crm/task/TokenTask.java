/*
 * Keeps the Weixin access token and the JS API ticket in the shared cache, fetching a new one
 * whenever a value is missing or its stored timestamp is more than one hour old. Both jobs run
 * hourly, at minutes 1 and 2, second 5, after sleeping a random delay below time seconds. At
 * startup init runs both with no delay, token first, because the ticket is requested with the
 * cached token.
 */
package com.belvinex.saas.crm.task;

import com.appleframework.cache.core.CacheManager;
import com.belvinex.saas.crm.common.util.JsApiTicketUtil;
import com.belvinex.saas.crm.common.util.WeixinTokenUtil;
import com.belvinex.saas.crm.service.IPushMsgService;

import java.util.Date;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class TokenTask 
{
	private static Logger log = LoggerFactory.getLogger(TokenTask.class);
	
	private long time = 60;//任务执行前随机延迟的上限（秒）
	
	@Resource
	IPushMsgService pushMsgService;
	@Resource
    private CacheManager  cacheManager;
	
	@PostConstruct
	private void init()
	{
		// A zero bound makes the startup calls skip the random sleep; 60 is restored afterwards
		// for the scheduled runs.
		time = 0;
		//启动创建access_token
		getToken();
		// Must follow getToken, since it reads WEIXIN_ACCESS_TOKEN from the cache.
		getJsApiTicket();
		time = 60;
	}
	
	@Scheduled(cron = "5 1 */1 * * ? ")
	public void getToken()
	{		
		try {
			// Math.random() is in [0,1), so with time = 60 the delay is at most 59,999 ms.
			long sleepTime = (long) (Math.random() * 1000 * time);
			Thread.sleep(sleepTime);
		} catch (InterruptedException e) {
		}
		String access_token = cacheManager.get("WEIXIN_ACCESS_TOKEN", String.class);
		Date accessTokenUpdateTime = cacheManager.get("WEIXIN_ACCESS_TOKEN_TIME", Date.class);
		log.info("access_token最后更新时间：{}", accessTokenUpdateTime);
		//判断当前时间是否在access_token过期之前
		if(StringUtils.isEmpty(access_token) || accessTokenUpdateTime == null || 
				accessTokenUpdateTime.getTime() + 3600*1000 - new Date().getTime() < 0) {
			//更新缓存
			cacheManager.set("WEIXIN_ACCESS_TOKEN_TIME", new Date());
			// The update time is stored before the new token is fetched. For example, a time of
			// 10:00:00 checked at 11:00:05 gives 3,600,000 − 3,605,000 < 0, so a refresh happens.
			access_token = WeixinTokenUtil.createAccessToken();
			cacheManager.set("WEIXIN_ACCESS_TOKEN", access_token);
		}
			
		// Prints the value only when it is empty and otherwise masks it with asterisks.
		log.info("access_token："+(StringUtils.isEmpty(access_token) ? access_token : "******"));
	}
	
	@Scheduled(cron = "5 2 */1 * * ? ")//每隔1小时更新一次
	public void getJsApiTicket()
	{
		try {
			long sleepTime = (long) (Math.random() * 1000 * time);
			Thread.sleep(sleepTime);
		} catch (InterruptedException e) {
		}
		String jsApiTicket = cacheManager.get("JS_API_TICKET", String.class);
		// The ticket timestamp has its own cache key, independent of the token's.
		Date jsApiTicketUpdateTime = cacheManager.get("REDIS_JS_API_TICKET_TIME", Date.class);
		log.info("jsApiTicket最后更新时间：{}", jsApiTicketUpdateTime);
		//判断当前时间是否在jsApiTicket过期之前
		if(StringUtils.isEmpty(jsApiTicket) || jsApiTicketUpdateTime == null || 
				jsApiTicketUpdateTime.getTime() + 3600*1000 - new Date().getTime() < 0) {
			//更新缓存
			cacheManager.set("REDIS_JS_API_TICKET_TIME", new Date());
			//access_token
			String access_token = cacheManager.get("WEIXIN_ACCESS_TOKEN", String.class);
			// The token is read from the cache, so the ticket depends on getToken having stored
			// one.
			jsApiTicket = JsApiTicketUtil.getJsApiTicket(access_token);
			cacheManager.set("JS_API_TICKET", jsApiTicket);
		}
		log.info("jsApiTicket："+(StringUtils.isEmpty(jsApiTicket) ? jsApiTicket : "******"));
	}
	
}
