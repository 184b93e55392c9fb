/*
 * Holds each user's own list of contact tags: adding a tag rejects empty or duplicate values, and
 * removal and lookup work per user.
 */
package com.belvinex.biz.crm.service;

import com.appleframework.exception.AppleException;
import com.belvinex.biz.crm.pojo.BUser;

import java.util.List;

/**
 * 用户自定义的联系人标签
 */
public interface IContactsUserTagService {

	/**
	 * 标签为空时错误码 WRONG_PARAM，已有时 EXISTS
	 */
	void addUserTag(BUser user, String tag) throws AppleException;

	void deleteByTag(String userId, String tag);

	List<String> findByUser(BUser user);
}
