/*
 * Extends a stored article with its tag list, for binding the add and edit forms and for showing
 * the article.
 */
package com.belvinex.biz.crm.model;

import com.belvinex.biz.crm.pojo.KKnowleage;

import java.util.ArrayList;
import java.util.List;

/**
 * 知识及其标签（后台的添加、修改表单和前台的详情页）
 */
public class KKnowleageVO extends KKnowleage {

	private static final long serialVersionUID = 1L;

	/** 文章的标签，表单中为 knowleageTag[0].tagName、knowleageTag[0].isDelete …… */
	private List<KKnowleageTagVO> knowleageTag = new ArrayList<KKnowleageTagVO>();

	/**
	 * The list starts empty rather than null, so indexed form fields can bind into it and callers
	 * can iterate it without a null check. The setter can still replace it with null.
	 */
	public List<KKnowleageTagVO> getKnowleageTag() {
		return knowleageTag;
	}

	public void setKnowleageTag(List<KKnowleageTagVO> knowleageTag) {
		this.knowleageTag = knowleageTag;
	}
}
