/*
 * Runs before each call to WeixinServiceImpl.otherEvent and hands the first argument to
 * AccountRemindService.userRemind when it is a WeixinRequestMsg. The advice only reads that
 * argument, and the intercepted method then runs as usual.
 */
package com.belvinex.saas.crm.interceptor;

import com.belvinex.saas.crm.common.weixin.WeixinRequestMsg;
import com.belvinex.saas.crm.service.AccountRemindService;

import javax.annotation.Resource;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Aspect
public class AccountRemindAspect {
	
	private static Logger logger = LoggerFactory.getLogger(AccountRemindAspect.class);
	
	@Resource
	private AccountRemindService accountRemindService;
	
	@Before("execution(* com.belvinex.saas.crm.service.impl.WeixinServiceImpl.otherEvent(..))")
	public void userRemind(JoinPoint jp) {
		logger.info("userRemind");
		//获取参数值
		Object par = jp.getArgs()[0];
        // The instanceof check also rejects null, so the service only ever receives a real message
        // object.
        if (par instanceof WeixinRequestMsg) {
            WeixinRequestMsg msg = (WeixinRequestMsg) par;
            accountRemindService.userRemind(msg);
        }
	}
	
}
