package com.belvinex.saas.crm.vo;

import com.belvinex.biz.crm.model.Target;
import com.belvinex.biz.crm.pojo.BUser;

import java.io.Serializable;
import java.util.List;

/**  
*
* Description: 会员目标
*/
public class UserTargetVO implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private Integer year;
	
	private BUser user;
	
	private List<Target> targetList;

	/**
	 * @return year
	 */
	public Integer getYear() {
		return year;
	}

	/**
	 * @param year 要设置的 year
	 */
	public void setYear(Integer year) {
		this.year = year;
	}

	/**
	 * @return user
	 */
	public BUser getUser() {
		return user;
	}

	/**
	 * @param user 要设置的 user
	 */
	public void setUser(BUser user) {
		this.user = user;
	}

	/**
	 * @return targetList
	 */
	public List<Target> getTargetList() {
		return targetList;
	}

	/**
	 * @param targetList 要设置的 targetList
	 */
	public void setTargetList(List<Target> targetList) {
		this.targetList = targetList;
	}

}
