/*
 * Holds the pieces of one WeChat request together: the incoming message, the WUser and the BUser.
 * It is a plain mutable bean with no checks.
 */
package com.belvinex.saas.crm.common.weixin.bo;

import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.WUser;
import com.belvinex.saas.crm.common.weixin.WeixinRequestMsg;

public class WeixinParameter {
	
	/**
	 * Each of the three fields stays null until its setter is called.
	 */
	private WeixinRequestMsg weixinRequestMsg;
	
	private WUser wuser;
	
	private BUser user;

	public WeixinRequestMsg getWeixinRequestMsg() {
		return weixinRequestMsg;
	}

	public void setWeixinRequestMsg(WeixinRequestMsg weixinRequestMsg) {
		this.weixinRequestMsg = weixinRequestMsg;
	}

	public WUser getWuser() {
		return wuser;
	}

	public void setWuser(WUser wuser) {
		this.wuser = wuser;
	}

	public BUser getUser() {
		return user;
	}

	public void setUser(BUser user) {
		this.user = user;
	}
	
}
