/*
 * Pairs a list of mobile numbers with one shared content string; both fields stay null until their
 * setters run.
 */
package com.belvinex.saas.crm.vo;

import java.util.List;

/**
 * 群发短信的表单：手机号和内容
 */
public class SendSmsVO {

	private List<String> mobiles;

	private String content;

	public List<String> getMobiles() {
		return mobiles;
	}

	public void setMobiles(List<String> mobiles) {
		this.mobiles = mobiles;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
