/*
 * Describes one purchasable sales lead: public company profile fields, a location given by
 * province and city, a price, a soft-delete flag and a creation time. It is a serializable bean
 * with unchecked getters and setters. Its contacts are held in separate contact records that point
 * back to it through resCustomerId.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 资源客户（销售线索）：公开的资料，联系人的联系方式购买后才显示
 */
public class CResourceCustomer implements Serializable {

	private static final long serialVersionUID = 1L;

	private String resCustomerId;

	private String customerName;

	/** 行业，取值同资源偏好的行业 */
	private String industryType;

	/** 省份 */
	private String province;

	/**
	 * city is independent of province; nothing here checks that it lies in that province.
	 */
	private String city;

	/** 公司规模 */
	private String scale;

	/** 经营范围 */
	private String businessScope;

	private String website;

	/** 购买价格（分） */
	private Integer price;

	/**
	 * Nullable Boolean soft-delete flag; unboxing null throws NullPointerException.
	 */
	private Boolean isDelete;

	private Date createTime;

	public String getResCustomerId() {
		return resCustomerId;
	}

	public void setResCustomerId(String resCustomerId) {
		this.resCustomerId = resCustomerId;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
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

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getScale() {
		return scale;
	}

	public void setScale(String scale) {
		this.scale = scale;
	}

	public String getBusinessScope() {
		return businessScope;
	}

	public void setBusinessScope(String businessScope) {
		this.businessScope = businessScope;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public Integer getPrice() {
		// The price is in the smallest currency unit, held as an Integer, so 1999 stands for
		// 19.99. It may be null, so unbox it with care.
		return price;
	}

	public void setPrice(Integer price) {
		this.price = price;
	}

	public Boolean getIsDelete() {
		return isDelete;
	}

	public void setIsDelete(Boolean isDelete) {
		this.isDelete = isDelete;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
