package com.belvinex.biz.crm.service;

import com.appleframework.exception.AppleException;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CCommunication;
import com.belvinex.biz.crm.pojo.WUser;

/**
 * 推送给关注者的微信通知（实现在公众号站点）
 */
public interface IWeixinPushService {

	/**
	 * 新成员加入团队，通知团队的管理员
	 */
	void userJoinNotice(BUser user);

	/**
	 * 通知被邀请的关注者已加入团队
	 */
	void inviteUserJoinNotice(WUser wuser, BUser user);

	/**
	 * 通知关注者已绑定账号
	 */
	void weixinBindNotice(WUser wuser, BUser user);

	/**
	 * 通知注册团队的用户注册成功
	 */
	void registerAccountMsg(BUser user);

	/**
	 * 拜访报告下一步行动的提醒，返回标记为已提醒的拜访报告
	 */
	CCommunication commPlanRemaid(CCommunication communication) throws AppleException;
}
