/*
 * Tags an asymmetric key's usage with an integer, 0 for signing and 1 for encryption, which
 * getKeyType returns.
 */
package com.raltafen.jsdk.core.params;

public enum SmsAsymKeyUsage {
	SMS_ASYM_KEY_SIGNATURE(0),
	SMS_ASYM_KEY_ENCRYPT(1);
	private Integer keyType;

	SmsAsymKeyUsage(Integer keyType) {
		this.keyType = keyType;
	}

	public Integer getKeyType() {
		return keyType;
	}

	public void setKeyType(Integer keyType) {
		this.keyType = keyType;
	}
}
