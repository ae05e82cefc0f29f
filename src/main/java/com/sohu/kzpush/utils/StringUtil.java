/*
 * Whitespace-only strings such as " " count as not empty here.
 */
package com.sohu.kzpush.utils;

public class StringUtil {

	// null或空串
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
