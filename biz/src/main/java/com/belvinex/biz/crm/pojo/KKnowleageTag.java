/*
 * Pairs a knowleageId with a tagId as one serializable row that has its own id and an isDelete
 * flag. Both keys are Integer, like the ids in KKnowleage and KTag, and nothing here checks that
 * they exist.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;

/**
 * 知识与标签的关系
 */
public class KKnowleageTag implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;

	private Integer knowleageId;

	private Integer tagId;

	private Boolean isDelete;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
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

	public Boolean getIsDelete() {
		return isDelete;
	}

	public void setIsDelete(Boolean isDelete) {
		this.isDelete = isDelete;
	}
}
