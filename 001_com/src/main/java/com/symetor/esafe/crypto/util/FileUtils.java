/*
 * Reads the whole file into memory and returns its Base64 text, built with the platform charset.
 */
package com.symetor.esafe.crypto.util;

import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtils {
	/**
	 * 读取二进制文件，返回其Base64编码
	 */
	public static String readBinaryFile2Base64(String filePath) throws Exception {
		return new String(Base64.encode(Files.readAllBytes(Paths.get(filePath))));
	}
}
