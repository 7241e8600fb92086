/*
 * Hex conversions through commons-codec, plus a repeating-key XOR pair in which decode undoes
 * encode when given the same key.
 */
package com.symetor.esafe.crypto.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class Utils {
	public static byte[] hex2Byte(String hex) throws DecoderException {
		// Input with an odd length or non-hex characters throws DecoderException.
		return Hex.decodeHex(hex);
	}

	public static String bytes2Hex(byte[] bytes) {
		return Hex.encodeHexString(bytes);
	}

	/**
	 * 以key加密文本：UTF-8字节与key的字节循环异或，结果为十六进制文本
	 */
	public static String encode(String key, String text) {
		return bytes2Hex(xor(key, text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * encode的逆运算
	 */
	public static String decode(String key, String text) throws DecoderException {
		return new String(xor(key, hex2Byte(text)), StandardCharsets.UTF_8);
	}

	private static byte[] xor(String key, byte[] data) {
		byte[] k = key.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < data.length; i++) {
			// Data byte i uses key byte i mod key length, so with a 3-byte key, data byte 4 uses
			// key byte 1. The array is changed in place, and an empty key with non-empty data
			// throws ArithmeticException.
			data[i] ^= k[i % k.length];
		}
		return data;
	}

	/**
	 * 右侧以fillChar补足到length位
	 */
	public static String fillCharsToStringRight(String str, char fillChar, int length) {
		StringBuilder sb = new StringBuilder(str);
		// A string that is already at or over length is returned unchanged.
		while (sb.length() < length) {
			sb.append(fillChar);
		}
		return sb.toString();
	}
}
