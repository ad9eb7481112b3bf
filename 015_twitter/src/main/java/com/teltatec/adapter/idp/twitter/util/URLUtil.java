package com.teltatec.adapter.idp.twitter.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Builds URLs with query parameters.
 */
public class URLUtil {

	/**
	 * Appends the parameters, names and values URL-encoded (UTF-8), after "?" or, when the base
	 * already has a query, after "&". No parameters: the base as it is.
	 */
	public static String buildUrl(String base, Map<String, String> params) {
		StringBuilder url = new StringBuilder(base);
		char separator = base.contains("?") ? '&' : '?';
		for (Map.Entry<String, String> param : params.entrySet()) {
			url.append(separator).append(encode(param.getKey())).append('=')
					.append(encode(param.getValue()));
			separator = '&';
		}
		return url.toString();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
