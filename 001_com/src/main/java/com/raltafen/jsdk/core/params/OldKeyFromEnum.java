/*
 * Sources of the old confidentiality key, each with its integer code: plain 0, KEK-protected 1.
 */
package com.raltafen.jsdk.core.params;

/**
 * 原保密性保护密钥的来源: 明文密钥, 或由预设KEK保护的密钥.
 */
public enum OldKeyFromEnum {
    SMS_OLD_KEY_PLAIN(0),
    SMS_OLD_KEY_BY_KEK(1),
    ;

    private int value;

    OldKeyFromEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
