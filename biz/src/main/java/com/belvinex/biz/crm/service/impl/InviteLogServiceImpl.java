/*
 * Records the invitations a user creates and checks whether an invitation id still lies within its
 * seven-day validity window, measured from its creation time.
 */
package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.CInviteLog;
import com.belvinex.biz.crm.service.IInviteLogService;

import java.util.Date;

import org.springframework.stereotype.Service;

@Service("inviteLogService")
public class InviteLogServiceImpl extends BaseServiceImpl<CInviteLog> implements IInviteLogService {

	/** 邀请链接有效期：7天 */
	private static final long VALID_TIME = 7 * 24 * 3600 * 1000L;

	public InviteLogServiceImpl() {
		super(CInviteLog.class, "id");
	}

	@Override
	public CInviteLog createInvite(BUser user) {
		CInviteLog inviteLog = new CInviteLog();
		inviteLog.setUserId(user.getUserId());
		inviteLog.setCompanyId(user.getCompanyId());
		inviteLog.setCreateTime(new Date());
		addEntity(inviteLog);
		return inviteLog;
	}

	@Override
	public boolean isVaildInvite(String id) {
		CInviteLog inviteLog = getEntityById(id);
		// An invitation is valid while its age is under 604,800,000 ms; an unknown id returns
		// false.
		return inviteLog != null && System.currentTimeMillis() - inviteLog.getCreateTime().getTime() < VALID_TIME;
	}
}
