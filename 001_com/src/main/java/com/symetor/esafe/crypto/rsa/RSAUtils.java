/*
 * Decrypts RSA data with a PKCS#8 private key given as Base64 text, using the JDK KeyFactory and
 * Cipher.
 */
package com.symetor.esafe.crypto.rsa;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

import com.symetor.esafe.crypto.util.Base64;

public class RSAUtils {
	/**
	 * RSA私钥解密（PKCS#1 v1.5），privateKey 为 PKCS#8 私钥的Base64编码
	 */
	public static byte[] decryptByPrivateKey(byte[] data, String privateKey) throws Exception {
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey)));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		// Data longer than the key's modulus, or with bad padding, throws from doFinal.
		return cipher.doFinal(data);
	}
}
