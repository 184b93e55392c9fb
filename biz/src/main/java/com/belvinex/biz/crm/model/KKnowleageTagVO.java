/*
 * One tag as posted from or shown on the article form. It links an article id, a tag id, the tag
 * name, and an isDelete flag.
 */
package com.belvinex.biz.crm.model;

import java.io.Serializable;

/**
 * 页面提交和显示的知识标签：isDelete 为 1 时表示从文章中去掉该标签。
 * 表单也可以把标签名以逗号分隔放在一个 knowleageTag 字段中提交（每个名称由下面的构造方法转换）
 */
public class KKnowleageTagVO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer knowleageId;

	private Integer tagId;

	private String tagName;

	/**
	 * Defaults to 0, so a tag posted without isDelete is kept. Only 1 removes it, as the edit test
	 * does with knowleageTag[0].isDelete=1.
	 */
	private Integer isDelete = 0;

	public KKnowleageTagVO() {
	}

	/**
	 * Sets only the name: both ids stay null and isDelete keeps its default of 0.
	 */
	public KKnowleageTagVO(String tagName) {
		this.tagName = tagName;
	}

	public Integer getKnowleageId() {
		return knowleageId;
	}

	public void setKnowleageId(Integer knowleageId) {
		this.knowleageId = knowleageId;
	}

	public Integer getTagId() {
		return tagId;
	}

	public void setTagId(Integer tagId) {
		this.tagId = tagId;
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public Integer getIsDelete() {
		return isDelete;
	}

	public void setIsDelete(Integer isDelete) {
		this.isDelete = isDelete;
	}
}
