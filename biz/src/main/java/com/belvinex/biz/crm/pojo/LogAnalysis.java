/*
 * Carries one day's visit counts as a serializable bean with plain accessors and no derived
 * values. The counts are nullable Integer, so code summing or comparing them must treat null apart
 * from 0. visitDate is stored as the Date reference passed in.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 网站访问日志按天的统计
 */
public class LogAnalysis implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 日期 */
	private Date visitDate;

	/** 访问记录数 */
	private Integer pvNum;

	/** 访客数（不同会话） */
	private Integer uvNum;

	/** 不同IP数 */
	private Integer ipNum;

	/** 当天注册的团队数 */
	private Integer regNum;

	public Date getVisitDate() {
		return visitDate;
	}

	public void setVisitDate(Date visitDate) {
		this.visitDate = visitDate;
	}

	public Integer getPvNum() {
		return pvNum;
	}

	public void setPvNum(Integer pvNum) {
		this.pvNum = pvNum;
	}

	public Integer getUvNum() {
		return uvNum;
	}

	public void setUvNum(Integer uvNum) {
		this.uvNum = uvNum;
	}

	public Integer getIpNum() {
		return ipNum;
	}

	public void setIpNum(Integer ipNum) {
		this.ipNum = ipNum;
	}

	public Integer getRegNum() {
		return regNum;
	}

	public void setRegNum(Integer regNum) {
		this.regNum = regNum;
	}
}
