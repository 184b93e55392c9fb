/*
 * Before WeixinServiceImpl.welcomeContent runs, builds a WQrCodeLog from its first two arguments,
 * the request message and the user, and saves it through IQrCodeLogService. Nothing is recorded
 * when the user is null. A null message gives a log with only the open id and user id. Save
 * failures are logged and not rethrown, so the intercepted call still proceeds.
 */
package com.belvinex.saas.crm.interceptor;

import com.belvinex.biz.crm.pojo.WQrCodeLog;
import com.belvinex.biz.crm.pojo.WUser;
import com.belvinex.biz.crm.service.IQrCodeLogService;
import com.belvinex.saas.crm.common.weixin.WeixinRequestMsg;

import javax.annotation.Resource;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
@Aspect
public class QrCodeLogAspect {
	
	private static Logger logger = LoggerFactory.getLogger(QrCodeLogAspect.class);

	@Resource
	private IQrCodeLogService qrCodeLogService;
	
	@Before("execution(* com.belvinex.saas.crm.service.impl.WeixinServiceImpl.welcomeContent(..))")
	public void getQrCodeLog(JoinPoint jp) {
		//获取入参
		final WeixinRequestMsg msg = (WeixinRequestMsg) jp.getArgs()[0];
		final WUser wuser = (WUser) jp.getArgs()[1];
		
		//获取sceneId
		final WQrCodeLog qrCodeLog = new WQrCodeLog();
		if(wuser != null){
			qrCodeLog.setOpenId(wuser.getOpenId());
			qrCodeLog.setWuserId(wuser.getWuserId());
			if(msg != null){
				// "subscribe" gives false, and "SCAN" in any letter case gives true. Any other
				// event, including null, also gives false.
				if("subscribe".equals(msg.getEvent())){
					qrCodeLog.setIsSubscribe(false);
				}else if(msg.getEvent() != null && "SCAN".equals(msg.getEvent().toUpperCase())){
					qrCodeLog.setIsSubscribe(true);
				}else{
					qrCodeLog.setIsSubscribe(false);
				}
				
				// A non-empty event key becomes the scene id under the scene-code type. Otherwise
				// only the fallback type is set and the scene id stays unset.
				if(! StringUtils.isEmpty(msg.getEventKey())){
					qrCodeLog.setSceneType("场景二维码");
					qrCodeLog.setSceneId(msg.getEventKey());
				}else{
					qrCodeLog.setSceneType("其他情况");
				}
			}
			logger.debug("记录扫描二维码信息："+ qrCodeLog.getOpenId());
			addLog(qrCodeLog);
		}
	}
	
	private void addLog(WQrCodeLog qrCodeLog){
		try {
			qrCodeLogService.addEntity(qrCodeLog);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}
}
