package com.appleframework.config.core.util;

/**
 * Stand-in for the appleframework string helper.
 */
public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
