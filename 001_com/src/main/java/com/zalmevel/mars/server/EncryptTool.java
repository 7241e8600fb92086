/*
 * Encrypts and decrypts mars bodies with a key derived by hashing the client's key string, so a
 * key string of any length gives the 16 bytes both ciphers need. Both directions go through run,
 * so encrypt and decrypt always agree on the key derivation and the cipher choice for a given
 * type.
 */
package com.zalmevel.mars.server;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Body encryption of a mars client (encryptType 1: AES, 2: SM4), both ECB with PKCS#5 padding.
 * The 16-byte key is the MD5 of the key the client sent at login.
 */
public class EncryptTool {
	/**
	 * A single provider instance is passed to Cipher.getInstance directly, so SM4 works without
	 * registering BouncyCastle in the JVM.
	 */
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	public static byte[] encrypt(String key, byte[] data, int type) {
		return run(Cipher.ENCRYPT_MODE, key, data, type);
	}

	public static byte[] decrypt(String key, byte[] data, int type) {
		return run(Cipher.DECRYPT_MODE, key, data, type);
	}

	private static byte[] run(int mode, String key, byte[] data, int type) {
		// Any type other than 2, including 0, selects AES.
		String alg = type == 2 ? "SM4" : "AES";
		try {
			byte[] k = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance(alg + "/ECB/PKCS5Padding", BC);
			cipher.init(mode, new SecretKeySpec(k, alg));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			// Checked crypto errors, such as a bad padding when decrypting with the wrong key,
			// become unchecked and name the algorithm.
			throw new IllegalStateException("mars " + alg + " failed", e);
		}
	}
}
