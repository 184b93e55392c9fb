package com.belvinex.biz.crm.util;

import java.util.regex.Pattern;

/**
 * 通用工具类
 */
public class CommonUtil {

	private static final Pattern EMAIL_PATTERN = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");

	/**
	 * 校验邮箱格式，为空返回false
	 */
	public static boolean isEmail(String email) {
		if (email == null || email.length() == 0) {
			return false;
		}
		return EMAIL_PATTERN.matcher(email).matches();
	}
}
