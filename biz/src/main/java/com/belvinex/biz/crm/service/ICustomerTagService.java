/*
 * Attaches string tags to customers. Adding a tag also records it in the user's own tag list, and
 * tags can be read per customer or across the team.
 */
package com.belvinex.biz.crm.service;

import com.appleframework.exception.AppleException;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CCustomerTag;

import java.util.List;

/**
 * 客户的标签
 */
public interface ICustomerTagService {

	/**
	 * 给客户加标签，同时记入用户的标签列表；标签为空或无权时抛出 WRONG_PARAM，客户已有该标签时抛出 EXISTS
	 */
	void addCustomerTag(BUser user, CCustomerTag customerTag) throws AppleException;

	/**
	 * Takes no user, so unlike deleteTag it cannot limit removal to customers the user may see.
	 */
	void deleteCustomerTag(String customerId, String tag);

	/**
	 * 从用户可见的客户上删除该标签
	 */
	void deleteTag(BUser user, String tag);

	/**
	 * 团队客户上用到的标签
	 */
	List<String> findAllTag(BUser user);

	List<String> findCustomerTag(String customerId);
}
