/*
 * Holds the ciphertext of a pushed callback body; the receive test posts exactly this one-field
 * JSON shape to /isvreceive.
 */
package com.belvinex.saas.crm.dingtalk;

import java.io.Serializable;

/**
 * 钉钉推送的消息体：{"encrypt": 密文}
 */
public class Encrypt implements Serializable {

	private static final long serialVersionUID = 1L;

	private String encrypt;

	public String getEncrypt() {
		return encrypt;
	}

	public void setEncrypt(String encrypt) {
		this.encrypt = encrypt;
	}
}
