/*
 * Holds one reply template as a serializable bean: id, type, a keys string and the msg text. keys
 * is a single String; splitting it into separate keywords and matching them is left to the code
 * that reads it.
 */
package com.belvinex.biz.crm.pojo;

import java.io.Serializable;

/**
 * 公众号的回复模板：按类型取，或按关键字（逗号分隔）自动回复
 */
public class WReturnMsg implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String type;

	private String keys;

	private String msg;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getKeys() {
		return keys;
	}

	public void setKeys(String keys) {
		this.keys = keys;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
