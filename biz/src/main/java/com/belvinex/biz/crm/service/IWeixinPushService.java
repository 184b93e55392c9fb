package com.belvinex.biz.crm.service;

import com.appleframework.exception.AppleException;
import com.belvinex.biz.crm.pojo.CCommunication;

/**
 * 推送给关注者的微信通知（实现在公众号站点）
 */
public interface IWeixinPushService {

	/**
	 * 拜访报告下一步行动的提醒，返回标记为已提醒的拜访报告
	 */
	CCommunication commPlanRemaid(CCommunication communication) throws AppleException;
}
