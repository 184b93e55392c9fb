package com.belvinex.biz.crm.service;

import com.belvinex.biz.crm.pojo.BUser;

/**
 * 微信公众号的关注者
 */
public interface IWeixinUserService {

	/**
	 * 用户绑定的微信是否关注了公众号
	 */
	boolean haveSubscribe(BUser user);
}
