/*
 * Logs one exchange as a serializable bean: the sender (fromUser), a requestType string, the
 * request and response texts, and createTime. Both texts are stored whole, with no length limit or
 * parsing here. requestType is free text rather than an enum, so its allowed values are set by the
 * code that writes it.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * 公众号中查询的记录
 */
public class WHistory implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String fromUser;

	private String requestType;

	private String request;

	private String response;

	private Date createTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFromUser() {
		return fromUser;
	}

	public void setFromUser(String fromUser) {
		this.fromUser = fromUser;
	}

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public String getRequest() {
		return request;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}
}
