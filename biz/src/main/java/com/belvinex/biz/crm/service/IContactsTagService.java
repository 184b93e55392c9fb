package com.belvinex.biz.crm.service;

import com.appleframework.exception.AppleException;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CContactsTag;

import java.util.List;

/**
 * 联系人的标签
 */
public interface IContactsTagService {

	/**
	 * 给联系人加标签：标签为空或没有权限时错误码 WRONG_PARAM，已有时 EXISTS
	 */
	void addContactsTag(BUser user, CContactsTag contactsTag) throws AppleException;

	/**
	 * 用户可见的联系人用到的全部标签
	 */
	List<String> findAllTag(BUser user);

	/**
	 * 联系人的标签
	 */
	List<String> findContactsTag(String contactsId);

	/**
	 * 去掉用户可见的联系人的该标签
	 */
	void deleteContactsTag(BUser user, String contactsId, String tag);

	/**
	 * 从用户可见的联系人上去掉该标签
	 */
	void deleteTag(BUser user, String tag);
}
