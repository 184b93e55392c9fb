/*
 * Stores one DingTalk organisation that has authorised the suite: its corpId and name, the
 * permanent authorisation code, the app agentId and the CRM company it maps to. It also records
 * creation and update times. It is a plain serializable bean with unchecked setters.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 授权了钉钉套件的企业：永久授权码、微应用的agentId，对应的CRM团队（companyId）
 */
public class DingCorp implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String corpId;

	private String corpName;

	/**
	 * permanentCode and agentId are plain Strings set independently, and nothing here checks that
	 * they belong to corpId.
	 */
	private String permanentCode;

	private String agentId;

	/**
	 * Maps the organisation to a CRM company; it may be null until it is set.
	 */
	private String companyId;

	private Date createTime;

	private Date updateTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCorpId() {
		return corpId;
	}

	public void setCorpId(String corpId) {
		this.corpId = corpId;
	}

	public String getCorpName() {
		return corpName;
	}

	public void setCorpName(String corpName) {
		this.corpName = corpName;
	}

	public String getPermanentCode() {
		return permanentCode;
	}

	public void setPermanentCode(String permanentCode) {
		this.permanentCode = permanentCode;
	}

	public String getAgentId() {
		return agentId;
	}

	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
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
}
