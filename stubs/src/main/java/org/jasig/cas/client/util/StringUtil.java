package org.jasig.cas.client.util;

/**
 * Stand-in for the CAS client string helper.
 */
public class StringUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
