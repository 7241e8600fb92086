/*
 * Symmetric key usage types with their integer codes: encrypt 1, MAC 2, KEK 3.
 */
package com.raltafen.jsdk.core.params;

/**
 * 对称密钥的使用类型.
 */
public enum SmsKeyUsageTypeEnum {
    SMS_KEY_USAGE_ENCRYPT(1),
    SMS_KEY_USAGE_MAC(2),
    SMS_KEY_USAGE_KEK(3),
    ;

    private int value;

    SmsKeyUsageTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
