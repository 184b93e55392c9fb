/*
 * Carries a numeric error code for failures in callback encryption, decryption and signing. The
 * exception message is looked up from a static code-to-text table that is filled once at class
 * load.
 */
package com.belvinex.biz.crm.util.dingtalk;

import java.util.HashMap;
import java.util.Map;

/**
 * 钉钉回调消息加解密的错误，code 为错误码
 */
public class DingTalkEncryptException extends Exception {

	private static final long serialVersionUID = 1L;

	/** 加密明文文本非法 */
	public static final int ENCRYPTION_PLAINTEXT_ILLEGAL = 900001;
	/** 加密时间戳参数非法 */
	public static final int ENCRYPTION_TIMESTAMP_ILLEGAL = 900002;
	/** 加密随机字符串参数非法 */
	public static final int ENCRYPTION_NONCE_ILLEGAL = 900003;
	/** 不合法的aesKey */
	public static final int AES_KEY_ILLEGAL = 900004;
	/** 签名不匹配 */
	public static final int SIGNATURE_NOT_MATCH = 900005;
	/** 计算签名错误 */
	public static final int COMPUTE_SIGNATURE_ERROR = 900006;
	/** 计算加密文字错误 */
	public static final int COMPUTE_ENCRYPT_TEXT_ERROR = 900007;
	/** 计算解密文字错误 */
	public static final int COMPUTE_DECRYPT_TEXT_ERROR = 900008;
	/** 计算解密文字长度不匹配 */
	public static final int COMPUTE_DECRYPT_TEXT_LENGTH_ERROR = 900009;
	/** 计算解密文字的suiteKey（corpId）不匹配 */
	public static final int COMPUTE_DECRYPT_TEXT_CORPID_ERROR = 900010;

	/**
	 * The keys are the ten code constants above, and both constructors read this table, so a code
	 * not listed here produces a null message.
	 */
	private static final Map<Integer, String> MESSAGES = new HashMap<Integer, String>();

	static {
		MESSAGES.put(ENCRYPTION_PLAINTEXT_ILLEGAL, "加密明文文本非法");
		MESSAGES.put(ENCRYPTION_TIMESTAMP_ILLEGAL, "加密时间戳参数非法");
		MESSAGES.put(ENCRYPTION_NONCE_ILLEGAL, "加密随机字符串参数非法");
		MESSAGES.put(AES_KEY_ILLEGAL, "不合法的aesKey");
		MESSAGES.put(SIGNATURE_NOT_MATCH, "签名不匹配");
		MESSAGES.put(COMPUTE_SIGNATURE_ERROR, "计算签名错误");
		MESSAGES.put(COMPUTE_ENCRYPT_TEXT_ERROR, "计算加密文字错误");
		MESSAGES.put(COMPUTE_DECRYPT_TEXT_ERROR, "计算解密文字错误");
		MESSAGES.put(COMPUTE_DECRYPT_TEXT_LENGTH_ERROR, "计算解密文字长度不匹配");
		MESSAGES.put(COMPUTE_DECRYPT_TEXT_CORPID_ERROR, "计算解密文字suiteKey不匹配");
	}

	/**
	 * The code is public and kept exactly as passed, so callers and tests compare it against the
	 * constants instead of parsing the message.
	 */
	public Integer code;

	public DingTalkEncryptException(Integer code) {
		// The message text is chosen by code, so a new code needs a matching MESSAGES entry.
		super(MESSAGES.get(code));
		this.code = code;
	}

	public DingTalkEncryptException(Integer code, Throwable cause) {
		super(MESSAGES.get(code), cause);
		this.code = code;
	}
}
