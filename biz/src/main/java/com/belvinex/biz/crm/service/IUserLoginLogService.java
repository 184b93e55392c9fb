/*
 * Writes a login record for a user, together with the client ip.
 */
package com.belvinex.biz.crm.service;

import com.belvinex.biz.crm.pojo.BUser;

/**
 * 用户登录日志
 */
public interface IUserLoginLogService {

	void addLoginLog(BUser user, String ip);
}
