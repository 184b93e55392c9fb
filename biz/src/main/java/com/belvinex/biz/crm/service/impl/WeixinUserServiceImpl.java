package com.belvinex.biz.crm.service.impl;

import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.WUser;
import com.belvinex.biz.crm.service.IWeixinUserService;

import org.springframework.stereotype.Service;

@Service("weixinUserService")
public class WeixinUserServiceImpl extends BaseServiceImpl<WUser> implements IWeixinUserService {

	public WeixinUserServiceImpl() {
		super(WUser.class, "open_id");
	}

	@Override
	public boolean haveSubscribe(BUser user) {
		return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM w_user WHERE bind_user_id = ? AND is_subscribe = TRUE", Integer.class,
				user.getUserId()) > 0;
	}
}
