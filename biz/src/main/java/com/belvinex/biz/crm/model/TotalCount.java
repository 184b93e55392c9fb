/*
 * Pairs a module key with its count and target, both primitive int, so unset values read 0.
 */
package com.belvinex.biz.crm.model;

import java.io.Serializable;

/**
 * 一个模块的数量和目标（没有目标时为 -1）
 */
public class TotalCount implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;

	private int num;

	private int target;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	/**
	 * Check for the no-target marker before computing progress; dividing by it would give a
	 * negative ratio.
	 */
	public int getTarget() {
		return target;
	}

	public void setTarget(int target) {
		this.target = target;
	}
}
