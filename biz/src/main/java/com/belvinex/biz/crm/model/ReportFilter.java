/*
 * Carries the two module keys a report query is narrowed by, as plain unchecked strings that are
 * null until set.
 */
package com.belvinex.biz.crm.model;

import java.io.Serializable;

/**
 * 报表的模块和关联模块
 */
public class ReportFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String moduleType;

	/**
	 * Second module, the one related to the first.
	 */
	private String relatedModuleType;

	public String getModuleType() {
		return moduleType;
	}

	public void setModuleType(String moduleType) {
		this.moduleType = moduleType;
	}

	public String getRelatedModuleType() {
		return relatedModuleType;
	}

	public void setRelatedModuleType(String relatedModuleType) {
		this.relatedModuleType = relatedModuleType;
	}
}
