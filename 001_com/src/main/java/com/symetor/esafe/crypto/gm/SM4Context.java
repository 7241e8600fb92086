/*
 * Defaults to encryption with padding; SM4's setkey methods fill in key.
 */
package com.symetor.esafe.crypto.gm;

/**
 * SM4运算上下文：mode 1 加密 / 0 解密，isPadding 为 PKCS7 填充
 */
public class SM4Context {
	public int mode = 1;
	public boolean isPadding = true;
	byte[] key;
}
