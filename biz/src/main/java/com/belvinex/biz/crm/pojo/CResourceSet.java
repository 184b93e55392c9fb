/*
 * Stores one user's lead preferences as two comma-separated strings, one of industries and one of
 * provinces, in a plain serializable bean.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;

/**
 * 用户的资源客户偏好：行业和省份，多个以逗号分隔
 */
public class CResourceSet implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String userId;

	/**
	 * Split on commas to get the separate values, so "a,b" yields two industries.
	 */
	private String industryType;

	private String province;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getIndustryType() {
		return industryType;
	}

	public void setIndustryType(String industryType) {
		this.industryType = industryType;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}
}
