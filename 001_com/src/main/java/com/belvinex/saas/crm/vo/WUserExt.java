/*
 * Pairs a WUser with a BUser in one holder object, with a plain getter and setter for each and no
 * other logic.
 */
package com.belvinex.saas.crm.vo;

import com.belvinex.biz.crm.pojo.BUser;
import com.belvinex.biz.crm.pojo.WUser;

public class WUserExt {
	
	private WUser wuser;
	
	private BUser user;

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
