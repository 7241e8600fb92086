package com.gexin.rp.sdk.base.uitls;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The sign that proves the master secret: hex SHA-256 of appKey, timestamp and masterSecret joined.
 */
public class SignUtil {

	/**
	 * Example: appKey k, timestamp 1000 and secret s hash the string k1000s, with the long joined
	 * as decimal text.
	 */
	public static String getSign(String appKey, String masterSecret, long timestamp) {
		return DigestUtils.sha256Hex(appKey + timestamp + masterSecret);
	}
}
