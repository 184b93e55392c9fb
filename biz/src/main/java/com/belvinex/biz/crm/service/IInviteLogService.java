/*
 * Creates invite links for a user and reads them back by id, with a validity-period check.
 */
package com.belvinex.biz.crm.service;

import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CInviteLog;

/**
 * 邀请链接
 */
public interface IInviteLogService {

	CInviteLog createInvite(BUser user);

	CInviteLog getEntityById(String id);

	/**
	 * 邀请链接是否在有效期内
	 */
	boolean isVaildInvite(String id);
}
