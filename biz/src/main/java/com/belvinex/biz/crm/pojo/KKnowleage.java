/*
 * Holds one knowledge-base article as a mutable serializable bean. Each instance field has a plain
 * getter and setter that store and return the value unchanged, with no validation, defaults or
 * derived values. All instance fields use wrapper or reference types, so each starts as null until
 * set. createTime and updateTime are kept as the Date passed in, so a caller that later mutates
 * that Date changes this object too.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 知识库文章：标题、内容、分类、SEO信息、排序，发布后在官网显示
 */
public class KKnowleage implements Serializable {

	/**
	 * The explicit value stops Java serialization from deriving a version from the class shape.
	 * Streams written before a field is added still deserialize, and the added field is left null.
	 */
	private static final long serialVersionUID = 1L;

	private Integer knowleageId;

	private Integer categoryId;

	private String knowleageTitle;

	private String knowleageContent;

	private String seoTitle;

	private String seoKeyword;

	private String seoKeydesc;

	/**
	 * Nullable Integer, so an unset order is distinct from 0, and any ordering by it has to place
	 * nulls itself.
	 */
	private Integer sort;

	/**
	 * Boxed Boolean with three states: null, true and false. Unboxing it into a boolean throws
	 * NullPointerException when it is null.
	 */
	private Boolean isRelease;

	private String createName;

	private Date createTime;

	private Date updateTime;

	private Boolean isDelete;

	public Integer getKnowleageId() {
		return knowleageId;
	}

	public void setKnowleageId(Integer knowleageId) {
		this.knowleageId = knowleageId;
	}

	public Integer getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(Integer categoryId) {
		this.categoryId = categoryId;
	}

	public String getKnowleageTitle() {
		return knowleageTitle;
	}

	public void setKnowleageTitle(String knowleageTitle) {
		this.knowleageTitle = knowleageTitle;
	}

	public String getKnowleageContent() {
		return knowleageContent;
	}

	public void setKnowleageContent(String knowleageContent) {
		this.knowleageContent = knowleageContent;
	}

	public String getSeoTitle() {
		return seoTitle;
	}

	public void setSeoTitle(String seoTitle) {
		this.seoTitle = seoTitle;
	}

	public String getSeoKeyword() {
		return seoKeyword;
	}

	public void setSeoKeyword(String seoKeyword) {
		this.seoKeyword = seoKeyword;
	}

	public String getSeoKeydesc() {
		return seoKeydesc;
	}

	public void setSeoKeydesc(String seoKeydesc) {
		this.seoKeydesc = seoKeydesc;
	}

	public Integer getSort() {
		return sort;
	}

	public void setSort(Integer sort) {
		this.sort = sort;
	}

	/**
	 * The getter is named getIsRelease rather than isRelease, so JavaBeans introspection reports
	 * the property as isRelease; renaming the getter or setter changes that property name.
	 */
	public Boolean getIsRelease() {
		return isRelease;
	}

	public void setIsRelease(Boolean isRelease) {
		this.isRelease = isRelease;
	}

	public String getCreateName() {
		return createName;
	}

	public void setCreateName(String createName) {
		this.createName = createName;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public Boolean getIsDelete() {
		return isDelete;
	}

	public void setIsDelete(Boolean isDelete) {
		this.isDelete = isDelete;
	}
}
