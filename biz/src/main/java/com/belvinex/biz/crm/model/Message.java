/*
 * Builds the JSON reply sent to pages: a success or error type, optional text and optional data.
 * The static factories cover every combination and leave the parts they omit null. The tests read
 * the serialized type as "type":"success".
 */
package com.belvinex.biz.crm.model;

/**
 * 返回给页面的JSON消息：类型、提示内容和数据
 */
public class Message {

	public enum Type {
		success, error
	}

	private Type type;

	private String content;

	private Object data;

	/**
	 * Leaves all three fields null, so a message built this way has no type until setType is
	 * called.
	 */
	public Message() {
	}

	public Message(Type type, String content, Object data) {
		this.type = type;
		this.content = content;
		this.data = data;
	}

	public static Message success() {
		return new Message(Type.success, null, null);
	}

	public static Message success(String content) {
		return new Message(Type.success, content, null);
	}

	public static Message success(String content, Object data) {
		return new Message(Type.success, content, data);
	}

	public static Message error() {
		return new Message(Type.error, null, null);
	}

	public static Message error(String content) {
		return new Message(Type.error, content, null);
	}

	public static Message error(String content, Object data) {
		return new Message(Type.error, content, data);
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
