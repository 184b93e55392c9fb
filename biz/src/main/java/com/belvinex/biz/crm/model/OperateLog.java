/*
 * Holds one operation-log entry as a plain serializable bean, recording who acted, in which
 * company, on which record of which module, with a text description and a time; every field is
 * null until set.
 */
package com.belvinex.biz.crm.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 一条操作动态
 */
public class OperateLog implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String companyId;

	private String userId;

	private String userName;

	private String moduleType;

	/**
	 * Identifies the affected record, and only makes sense read together with moduleType, which
	 * says what kind of record it is.
	 */
	private String dataId;

	private String content;

	/**
	 * Moment the entry refers to; nothing here fills it in, so a new object carries null.
	 */
	private Date createTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getModuleType() {
		return moduleType;
	}

	public void setModuleType(String moduleType) {
		this.moduleType = moduleType;
	}

	public String getDataId() {
		return dataId;
	}

	public void setDataId(String dataId) {
		this.dataId = dataId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
