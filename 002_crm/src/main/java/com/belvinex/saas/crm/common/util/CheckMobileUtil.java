/*
 * Tells whether a request comes from a mobile device or an in-app browser by searching the
 * User-Agent header, case-insensitively, for any listed keyword; a missing header counts as not
 * mobile.
 */
package com.belvinex.saas.crm.common.util;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * 根据User-Agent判断请求是否来自手机等移动设备
 */
public class CheckMobileUtil {

	private static final Pattern MOBILE = Pattern.compile(
			"android|iphone|ipod|ipad|windows phone|mobile|micromessenger|ucweb|blackberry|symbian|opera mini", Pattern.CASE_INSENSITIVE);

	public static boolean check(HttpServletRequest request) {
		String userAgent = request.getHeader("User-Agent");
		return userAgent != null && MOBILE.matcher(userAgent).find();
	}
}
