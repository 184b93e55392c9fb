/*
 * Holds one target figure: the module, the cycle and the number aimed for; UserTarget groups these
 * per user and year.
 */
package com.belvinex.biz.crm.model;

import java.io.Serializable;

/**
 * 一条目标：模块、周期和目标数
 */
public class Target implements Serializable {

	private static final long serialVersionUID = 1L;

	private String moduleType;

	private String cycle;

	/**
	 * This is an Integer wrapper, so an unset target is null, unlike the primitive int target in
	 * TotalCount.
	 */
	private Integer target;

	public String getModuleType() {
		return moduleType;
	}

	public void setModuleType(String moduleType) {
		this.moduleType = moduleType;
	}

	public String getCycle() {
		return cycle;
	}

	public void setCycle(String cycle) {
		this.cycle = cycle;
	}

	public Integer getTarget() {
		return target;
	}

	public void setTarget(Integer target) {
		this.target = target;
	}
}
