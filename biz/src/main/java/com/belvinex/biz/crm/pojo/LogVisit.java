/*
 * Records one visit as a serializable bean: the visitor's ip, sessionid, userCookie and userAgent,
 * the two keyword strings, and the timeIn and timeOut dates, all with plain accessors. Nothing
 * here keeps timeOut after timeIn or ties refferKeywords to decodeKeywords; whoever fills the
 * object owns those rules.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 网站访问日志
 */
public class LogVisit implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A String key, unlike the Integer keys of the knowledge-base beans.
	 */
	private String id;

	private String ip;

	private String sessionid;

	private String userCookie;

	private String userAgent;

	private String refferKeywords;

	private String decodeKeywords;

	private Date timeIn;

	/**
	 * Nullable and set independently of timeIn, so any duration worked out from the pair must
	 * handle it being unset.
	 */
	private Date timeOut;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public String getUserCookie() {
		return userCookie;
	}

	public void setUserCookie(String userCookie) {
		this.userCookie = userCookie;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getRefferKeywords() {
		return refferKeywords;
	}

	public void setRefferKeywords(String refferKeywords) {
		this.refferKeywords = refferKeywords;
	}

	public String getDecodeKeywords() {
		return decodeKeywords;
	}

	public void setDecodeKeywords(String decodeKeywords) {
		this.decodeKeywords = decodeKeywords;
	}

	public Date getTimeIn() {
		return timeIn;
	}

	public void setTimeIn(Date timeIn) {
		this.timeIn = timeIn;
	}

	public Date getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(Date timeOut) {
		this.timeOut = timeOut;
	}
}
