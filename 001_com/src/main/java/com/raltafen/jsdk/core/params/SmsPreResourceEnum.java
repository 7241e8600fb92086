/*
 * Lists preset resource kinds, each carrying the integer that getValue returns. The values fall in
 * three separate ranges: 1 to 7, 21 to 23, and 52 to 53.
 */
package com.raltafen.jsdk.core.params;

/**
 * 创建密钥时调用参数.
 */
public enum SmsPreResourceEnum {
    
    /* preResource */
    SMS_PRE_KEY_SIGN_PRIKEY(1),
    SMS_PRE_KEY_SIGN_PUBKEY(2),
    SMS_PRE_KEY_WRAP_PRIKEY(3),
    SMS_PRE_KEY_WRAP_PUBKEY(4),
    SMS_PRE_KEY_KEK(5),
    SMS_PRE_KEY_DATA_STORAGE(6),
	SMS_PRE_KEY_MAC(7),

    /* 密钥分散，密钥不分配句柄 */
    SMS_PRE_KB_SYM_TRANS(21),//传输密钥
    SMS_PRE_KB_SYM_STORAGE(22),//存储密钥
	SMS_PRE_KB_MAC(23),//MAC密钥

    SMS_PRE_CERT_SIGN(52),
    SMS_PRE_CERT_WRAP(53),

    /**
     * New entries go above this semicolon and need a value not already taken by another entry.
     */
    ;
    
    private int value;
    
    SmsPreResourceEnum(int value) {
        this.value = value;
    }
    
    public int getValue() {
        return value;
    }
    
    public void setValue(int value) {
        this.value = value;
    }
}
