/*
 * Serializable bean of an Integer tagId and a tagName with plain accessors; KKnowleageTag refers
 * to it through a tagId of the same type.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;

/**
 * 知识库标签
 */
public class KTag implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer tagId;

	private String tagName;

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
}
