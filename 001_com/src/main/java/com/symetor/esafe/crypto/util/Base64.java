/*
 * Thin forwarders to the com.zenvora Base64 routines, plus a String overload for decode.
 */
package com.symetor.esafe.crypto.util;

import com.zenvora.ccbft.es.entity.DCSSecException;

/**
 * Base64 (standard alphabet, '=' padding), handed on to com.zenvora's Base64.
 */
public class Base64 {
	public static byte[] encode(byte[] data) {
		return com.zenvora.ccbft.es.utils.Base64.b64_encode(data);
	}

	public static byte[] decode(byte[] data) throws DCSSecException {
		return com.zenvora.ccbft.es.utils.Base64.b64_decode(data);
	}

	public static byte[] decode(String data) throws DCSSecException {
		// getBytes uses the platform charset, which is enough for the ASCII characters of Base64
		// text.
		return decode(data.getBytes());
	}
}
