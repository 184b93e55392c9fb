/*
 * Builds random strings of a requested length, either from the ten digits or from digits plus both
 * letter cases, drawing each character from one shared SecureRandom.
 */
package com.belvinex.biz.crm.util;

import java.security.SecureRandom;

/**
 * 随机字符串工具类（验证码等）
 */
public class RandomUtil {

	private static final String NUMBERS = "0123456789";

	private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * 生成指定长度的随机串，numberFlag为true时只含数字，否则含数字和字母
	 */
	public static String createRandom(boolean numberFlag, int length) {
		// A length of zero gives an empty string, and a negative length is rejected here.
		if (length < 0) {
			throw new IllegalArgumentException("length < 0: " + length);
		}
		String chars = numberFlag ? NUMBERS : CHARS;
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		return sb.toString();
	}
}
