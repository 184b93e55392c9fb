/*
 * Manages follower records in w_user and links them to members in b_user. executeBind looks up the
 * member, copies its name and company onto the follower record and saves it. It then writes the
 * follower's open id into b_user.wechat_openid. addHistory writes request and response pairs to
 * w_history.
 */
package com.belvinex.biz.crm.service.impl;

import com.appleframework.exception.AppleException;
import com.appleframework.exception.ServiceException;
import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.WHistory;
import com.belvinex.biz.crm.pojo.WUser;
import com.belvinex.biz.crm.service.IUserService;
import com.belvinex.biz.crm.service.IWeixinUserService;

import java.util.Date;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service("weixinUserService")
public class WeixinUserServiceImpl extends BaseServiceImpl<WUser> implements IWeixinUserService {

	@Resource
	private IUserService userService;

	public WeixinUserServiceImpl() {
		super(WUser.class, "wuser_id");
	}

	@Override
	public boolean haveSubscribe(BUser user) {
		// True when any follower record bound to this member is marked subscribed.
		return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM w_user WHERE bind_user_id = ? AND is_subscribe = TRUE", Integer.class,
				user.getUserId()) > 0;
	}

	@Override
	public WUser getUserByOpenId(String openId) {
		return findOne("SELECT * FROM w_user WHERE open_id = ?", openId);
	}

	@Override
	public WUser getUserByBindUserId(String userId) {
		// When one member is bound to several follower records, the most recently queried one
		// comes first.
		return findOne("SELECT * FROM w_user WHERE bind_user_id = ? ORDER BY last_query_time DESC", userId);
	}

	@Override
	public void updateUserForUnSubscribe(WUser wuser) {
		// A null follower is ignored.
		if (wuser != null) {
			wuser.setIsSubscribe(false);
			updateEntity(wuser);
		}
	}

	@Override
	public WUser executeBind(WUser wuser, String userId, String mobile) throws AppleException {
		BUser user = userService.getById(userId);
		if (user == null) {
			// Nothing is changed when the member does not exist.
			throw new ServiceException("NO_USER", "绑定的用户不存在");
		}
		wuser.setBindUserId(userId);
		wuser.setBindUserName(user.getName());
		wuser.setBindMobile(mobile);
		wuser.setBindCompanyId(user.getCompanyId());
		wuser.setBindCompanyName(user.getCompanyName());
		updateEntity(wuser);
		jdbcTemplate.update("UPDATE b_user SET wechat_openid = ? WHERE user_id = ?", wuser.getOpenId(), userId);
		return wuser;
	}

	@Override
	public void addHistory(WHistory history) {
		// Id and time are also set on the passed object, so the caller sees the stored values.
		history.setId(newId());
		history.setCreateTime(new Date());
		jdbcTemplate.update("INSERT INTO w_history (id, from_user, request_type, request, response, create_time) VALUES (?, ?, ?, ?, ?, ?)",
				history.getId(), history.getFromUser(), history.getRequestType(), history.getRequest(), history.getResponse(), history.getCreateTime());
	}
}
