/*
 * Keeps WeChat official-account followers: lookup by openId or by bound user, add, update,
 * unsubscribe, binding a follower to a team user, and history entries.
 */
package com.belvinex.biz.crm.service;

import com.appleframework.exception.AppleException;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.WHistory;
import com.belvinex.biz.crm.pojo.WUser;

/**
 * 微信公众号的关注者
 */
public interface IWeixinUserService {

	/**
	 * 用户绑定的微信是否关注了公众号
	 */
	boolean haveSubscribe(BUser user);

	WUser getUserByOpenId(String openId);

	/**
	 * 绑定了该用户的关注者
	 */
	WUser getUserByBindUserId(String userId);

	void addEntity(WUser wuser);

	void updateEntity(WUser wuser);

	/**
	 * 取消关注
	 */
	void updateUserForUnSubscribe(WUser wuser);

	/**
	 * 关注者绑定团队中的用户
	 */
	WUser executeBind(WUser wuser, String userId, String mobile) throws AppleException;

	/**
	 * Stores one follower history entry.
	 */
	void addHistory(WHistory history);
}
