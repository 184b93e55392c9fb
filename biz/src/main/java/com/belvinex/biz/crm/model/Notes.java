/*
 * Adds a display name for the work log's type code. DAY, WEEK and MONTH map to 日报, 周报 and 月报; any
 * other code, or null, gives null.
 */
package com.belvinex.biz.crm.model;

import com.belvinex.biz.crm.pojo.CNotes;

/**
 * 工作日志的表单和显示：typeName 为类型的中文名
 */
public class Notes extends CNotes {

	private static final long serialVersionUID = 1L;

	public String getTypeName() {
		if ("DAY".equals(getType())) {
			return "日报";
		}
		if ("WEEK".equals(getType())) {
			return "周报";
		}
		if ("MONTH".equals(getType())) {
			return "月报";
		}
		return null;
	}
}
