package com.teltatec.adapter.idp.twitter.util;

/**
 * String helpers.
 */
public class Util {

	/**
	 * The value without any trailing "/"; null stays null.
	 */
	public static String removeTrailingSlashes(String value) {
		if (value == null) {
			return null;
		}
		int end = value.length();
		while (end > 0 && value.charAt(end - 1) == '/') {
			end--;
		}
		return value.substring(0, end);
	}
}
