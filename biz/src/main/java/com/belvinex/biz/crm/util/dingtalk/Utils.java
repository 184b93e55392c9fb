/*
 * Supplies random alphanumeric strings from a shared SecureRandom, and lowercase hex SHA-1 digests
 * for the callback and JS-API signing code.
 */
package com.belvinex.biz.crm.util.dingtalk;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * 钉钉接口用的工具方法
 */
public class Utils {

	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * count位的随机字符串（字母和数字）
	 */
	public static String getRandomStr(int count) {
		// A count of zero gives an empty string.
		StringBuilder sb = new StringBuilder(count);
		for (int i = 0; i < count; i++) {
			sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

	/**
	 * SHA-1摘要的小写十六进制
	 */
	static String sha1Hex(String text) throws DingTalkEncryptException {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking stops a negative byte from widening into a long hex run, so each byte
				// becomes two digits and the 20-byte digest becomes 40.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			// Any failure, including a missing SHA-1 provider, is reported as a
			// signature-computation error.
			throw new DingTalkEncryptException(DingTalkEncryptException.COMPUTE_SIGNATURE_ERROR, e);
		}
	}
}
