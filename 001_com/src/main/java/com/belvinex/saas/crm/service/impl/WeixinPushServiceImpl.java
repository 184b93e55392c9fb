package com.belvinex.saas.crm.service.impl;

import com.appleframework.config.core.PropertyConfigurer;
import com.appleframework.exception.AppleException;
import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.pojo.CCommunication;
import com.belvinex.biz.crm.pojo.WUser;
import com.belvinex.biz.crm.service.IWeixinPushService;
import com.belvinex.biz.crm.service.IWeixinUserService;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * 推送给关注者的微信通知
 */
@Service("weixinPushService")
public class WeixinPushServiceImpl extends BaseWeixinPush implements IWeixinPushService {

	@Resource
	private IWeixinUserService weixinUserService;

	@Override
	public CCommunication commPlanRemaid(CCommunication communication) throws AppleException {
		WUser wuser = weixinUserService.getUserByBindUserId(communication.getUserId());
		if (wuser == null || !Boolean.TRUE.equals(wuser.getIsSubscribe())) {
			communication.setPlanRemaid(true);
			return communication;
		}
		String content = new StringBuilder("【下一步行动提醒】\n拜访报告：<a href='").append(PropertyConfigurer.getString("weixin_host", ""))
				.append("/h5/communication/detail?communicationId=").append(communication.getId()).append("'>")
				.append(communication.getTheme()).append("</a>\n下一步：").append(communication.getNextPlan()).toString();
		try {
			sendTextMsgByCustom(content, wuser.getOpenId());
		} catch (Exception e) {
			throw new ServiceException("PUSH_ERROR", "推送下一步行动提醒失败：" + e.getMessage());
		}
		communication.setPlanRemaid(true);
		return communication;
	}
}
