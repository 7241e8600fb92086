/*
 * Bean that gathers the parts of a micro-app ciphertext (key algorithm, encrypted key and IV,
 * algorithm, mode and ciphertext) together with the decrypted key and IV bytes. Several of these
 * fields have only setters in this class.
 */
package com.symetor.esafe.crypto;

/**
 * 微应用密文各组成部分及解出的明文密钥、IV
 */
public class MicroAppCInfo {
	private String key_alg;
	private String encrypted_key;
	private String encrypted_iv;
	private String alg;
	private String alg_mode;
	private String ciphertext;
	private byte[] plaintext_key;
	private byte[] plaintext_iv;

	public void setKey_alg(String key_alg) {
		this.key_alg = key_alg;
	}

	public void setEncrypted_key(String encrypted_key) {
		this.encrypted_key = encrypted_key;
	}

	public void setEncrypted_iv(String encrypted_iv) {
		this.encrypted_iv = encrypted_iv;
	}

	public void setAlg(String alg) {
		this.alg = alg;
	}

	public String getAlg_mode() {
		return alg_mode;
	}

	public void setAlg_mode(String alg_mode) {
		this.alg_mode = alg_mode;
	}

	public String getCiphertext() {
		return ciphertext;
	}

	public void setCiphertext(String ciphertext) {
		this.ciphertext = ciphertext;
	}

	public byte[] getPlaintext_key() {
		return plaintext_key;
	}

	/**
	 * The array is stored as given, not copied, so later changes made by the caller show through
	 * here too.
	 */
	public void setPlaintext_key(byte[] plaintext_key) {
		this.plaintext_key = plaintext_key;
	}

	public byte[] getPlaintext_iv() {
		return plaintext_iv;
	}

	public void setPlaintext_iv(byte[] plaintext_iv) {
		this.plaintext_iv = plaintext_iv;
	}
}
