/*
 * Validates byte-array arguments and converts between bytes and hex. Each length check runs the
 * emptiness check first, so a null or zero-length array always fails with the empty message and
 * param.length is never read on null; every failure names the function and parameter it was given.
 */
package com.zenvora.ccbft.es.utils;

import com.zenvora.ccbft.es.entity.DCSSecException;

import org.bouncycastle.util.encoders.Hex;

public class DCSSecsUtil {

	public static void checkByteParamIsEmpty(String funcName, String paramName, byte[] param) throws DCSSecException {
		if (param == null || param.length == 0) {
			throw new DCSSecException(funcName + " param[" + paramName + "] is empty error.");
		}
	}

	public static void checkByteParamIsEmpty_and_length(String funcName, String paramName, byte[] param, int length) throws DCSSecException {
		checkByteParamIsEmpty(funcName, paramName, param);
		if (param.length != length) {
			throw new DCSSecException(funcName + " param[" + paramName + "] length[" + param.length + "] != [" + length + "] error.");
		}
	}

	public static void checkByteParamIsEmpty_and_minLen(String funcName, String paramName, byte[] param, int minLen) throws DCSSecException {
		checkByteParamIsEmpty(funcName, paramName, param);
		if (param.length < minLen) {
			throw new DCSSecException(funcName + " param[" + paramName + "] length[" + param.length + "] < [" + minLen + "] error.");
		}
	}

	public static void checkByteParamIsEmpty_and_rangeLen(String funcName, String paramName, byte[] param, int minLen, int maxLen) throws DCSSecException {
		checkByteParamIsEmpty(funcName, paramName, param);
		// Both bounds are inclusive: with minLen 16 and maxLen 32, lengths 16 and 32 pass while 15
		// and 33 fail.
		if (param.length < minLen || param.length > maxLen) {
			throw new DCSSecException(funcName + " param[" + paramName + "] length[" + param.length + "] not in [" + minLen + "," + maxLen + "] error.");
		}
	}

	public static byte[] hexToByteArray(String hex) {
		return Hex.decode(hex);
	}

	public static void printBytesToHexStr(String title, byte[] data) {
		// Prints the title and the hex text with no separator between them, and the word null for
		// a null array.
		System.out.println(title + (data == null ? "null" : Hex.toHexString(data)));
	}
}
