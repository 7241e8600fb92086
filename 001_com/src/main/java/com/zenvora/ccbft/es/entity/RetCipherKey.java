/*
 * An immutable holder whose arrays are stored and returned without copying, so callers share them.
 */
package com.zenvora.ccbft.es.entity;

/**
 * Result of a work-key negotiation: the key under the PBE key, and the key under the server's SM2 key.
 */
public class RetCipherKey {
	private final byte[] keyCipher;
	private final byte[] keySM2Cipher;

	public RetCipherKey(byte[] keyCipher, byte[] keySM2Cipher) {
		this.keyCipher = keyCipher;
		this.keySM2Cipher = keySM2Cipher;
	}

	public byte[] getKeyCipher() {
		return keyCipher;
	}

	public byte[] getKeySM2Cipher() {
		return keySM2Cipher;
	}
}
