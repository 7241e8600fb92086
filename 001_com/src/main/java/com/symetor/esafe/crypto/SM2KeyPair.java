/*
 * Bean holding an SM2 private key and public key as hex strings, read and written through plain
 * accessors.
 */
package com.symetor.esafe.crypto;

/**
 * SM2密钥对（十六进制文本）
 */
public class SM2KeyPair {
	private String privateKey;
	private String publicKey;

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}
}
