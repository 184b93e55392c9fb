/*
 * Keeps each user's own list of customer tags; adding a tag rejects empty or duplicate values, and
 * removal and lookup work per user.
 */
package com.belvinex.biz.crm.service;

import com.appleframework.exception.AppleException;
import com.belvinex.biz.crm.pojo.BUser;

import java.util.List;

/**
 * 用户自己的客户标签列表
 */
public interface ICustomerUserTagService {

	/**
	 * 标签为空时抛出 WRONG_PARAM，已有时抛出 EXISTS
	 */
	void addUserTag(BUser user, String tag) throws AppleException;

	void deleteByTag(String userId, String tag);

	List<String> findByUser(BUser user);
}
