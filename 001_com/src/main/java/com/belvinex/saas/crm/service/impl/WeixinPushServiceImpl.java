/*
 * Sends WeChat text notices through sendTextMsgByCustom from BaseWeixinPush. Team events find the
 * recipient by bound user id or take it directly, then go through notice, which skips unbound or
 * unsubscribed users and only logs send failures. commPlanRemaid looks up the report owner's
 * WeChat user, throws a ServiceException when sending fails, and otherwise marks the communication
 * as reminded, also when there was nobody to send to.
 */
package com.belvinex.saas.crm.service.impl;

import com.appleframework.config.core.PropertyConfigurer;
import com.appleframework.exception.AppleException;
import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CCommunication;
import com.belvinex.biz.crm.pojo.WUser;
import com.belvinex.biz.crm.service.IUserService;
import com.belvinex.biz.crm.service.IWeixinPushService;
import com.belvinex.biz.crm.service.IWeixinUserService;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 推送给关注者的微信通知
 */
@Service("weixinPushService")
public class WeixinPushServiceImpl extends BaseWeixinPush implements IWeixinPushService {

	private static final Logger log = LoggerFactory.getLogger(WeixinPushServiceImpl.class);

	@Resource
	private IWeixinUserService weixinUserService;

	@Resource
	private IUserService userService;

	@Override
	public void userJoinNotice(BUser user) {
		// Every admin of the company is notified. A joining user who is already an admin also gets
		// the notice.
		for (BUser admin : userService.findCompanyAllUser(user.getCompanyId())) {
			if (Boolean.TRUE.equals(admin.getIsAdmin())) {
				// The lookup may return null for an admin with no bound WeChat user; notice then
				// skips them.
				notice(weixinUserService.getUserByBindUserId(admin.getUserId()), "【" + user.getName() + "】加入了团队【" + user.getCompanyName() + "】");
			}
		}
	}

	@Override
	public void inviteUserJoinNotice(WUser wuser, BUser user) {
		notice(wuser, "你已加入团队【" + user.getCompanyName() + "】，可以在微信中使用客户管理了。");
	}

	@Override
	public void weixinBindNotice(WUser wuser, BUser user) {
		notice(wuser, "你的微信已绑定【" + user.getCompanyName() + "】的账号【" + user.getName() + "】。");
	}

	@Override
	public void registerAccountMsg(BUser user) {
		notice(weixinUserService.getUserByBindUserId(user.getUserId()), "团队【" + user.getCompanyName() + "】注册成功，电脑上登录 "
				+ PropertyConfigurer.getString("saas.host", "") + " 可以使用全部功能。");
	}

	/**
	 * 给关注了公众号的微信用户推送文本，失败时只记日志
	 */
	private void notice(WUser wuser, String content) {
		// Boolean.TRUE.equals treats a null isSubscribe as not subscribed.
		if (wuser == null || !Boolean.TRUE.equals(wuser.getIsSubscribe())) {
			return;
		}
		try {
			sendTextMsgByCustom(content, wuser.getOpenId());
		} catch (Exception e) {
			// Only the message is logged, so one failed admin does not stop the loop in
			// userJoinNotice.
			log.error("推送通知失败：" + e.getMessage());
		}
	}

	@Override
	public CCommunication commPlanRemaid(CCommunication communication) throws AppleException {
		WUser wuser = weixinUserService.getUserByBindUserId(communication.getUserId());
		if (wuser == null || !Boolean.TRUE.equals(wuser.getIsSubscribe())) {
			// With no subscribed user, the reminder is still marked done although nothing was
			// sent.
			communication.setPlanRemaid(true);
			return communication;
		}
		// Builds a text notice with an HTML link to the report's detail page on weixin_host. Theme
		// and next plan are inserted as they are.
		String content = new StringBuilder("【下一步行动提醒】\n拜访报告：<a href='").append(PropertyConfigurer.getString("weixin_host", ""))
				.append("/h5/communication/detail?communicationId=").append(communication.getId()).append("'>")
				.append(communication.getTheme()).append("</a>\n下一步：").append(communication.getNextPlan()).toString();
		try {
			sendTextMsgByCustom(content, wuser.getOpenId());
		} catch (Exception e) {
			// On failure planRemaid is left unchanged and the error reaches the caller.
			throw new ServiceException("PUSH_ERROR", "推送下一步行动提醒失败：" + e.getMessage());
		}
		communication.setPlanRemaid(true);
		return communication;
	}
}
