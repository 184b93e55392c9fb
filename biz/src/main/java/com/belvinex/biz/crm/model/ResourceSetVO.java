/*
 * Adds array views of the comma-joined industry and province strings held on the parent record.
 */
package com.belvinex.biz.crm.model;

import com.belvinex.biz.crm.pojo.CResourceSet;

import org.apache.commons.lang.StringUtils;

/**
 * 资源客户偏好，行业和省份拆成数组
 */
public class ResourceSetVO extends CResourceSet {

	private static final long serialVersionUID = 1L;

	/**
	 * Splits again on every call; null or empty input gives a zero-length array, and "a,b" gives
	 * two items.
	 */
	public String[] getNewIndustryTypes() {
		return StringUtils.isEmpty(getIndustryType()) ? new String[0] : getIndustryType().split(",");
	}

	/**
	 * Follows the same rule as the industry array.
	 */
	public String[] getNewProvinces() {
		return StringUtils.isEmpty(getProvince()) ? new String[0] : getProvince().split(",");
	}
}
