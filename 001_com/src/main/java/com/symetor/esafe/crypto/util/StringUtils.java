/*
 * Empty means null or zero length, so a string of only whitespace counts as not empty.
 */
package com.symetor.esafe.crypto.util;

public class StringUtils {
	public static boolean isNotEmpty(String str) {
		return !checkEmpty(str);
	}

	/**
	 * 为null或空串时返回true
	 */
	public static boolean checkEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
