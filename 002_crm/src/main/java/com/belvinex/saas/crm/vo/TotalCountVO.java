/*
 * Mutable bean for one homepage module's count, target and percentage; all three numbers are
 * primitive ints, so an unset value reads as 0 rather than null.
 */
package com.belvinex.saas.crm.vo;

/**
 * 首页一个模块的数量、目标和完成百分比（没有目标时为 -1）
 */
public class TotalCountVO {

	private String moduleName;

	private int target;

	private int total;

	private int percent;

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public int getTarget() {
		return target;
	}

	public void setTarget(int target) {
		this.target = target;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}
}
