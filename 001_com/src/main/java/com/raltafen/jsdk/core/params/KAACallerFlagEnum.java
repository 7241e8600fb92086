/*
 * Key agreement caller roles, each carrying the integer flag passed on: sponsor 1, responder 0.
 */
package com.raltafen.jsdk.core.params;

/**
 * 密钥协商的角色: 发起方或响应方.
 */
public enum KAACallerFlagEnum {
    SMS_KAA_SPONSOR(1),
    SMS_KAA_RESPONDER(0),
    ;

    private int flag;

    KAACallerFlagEnum(int flag) {
        this.flag = flag;
    }

    public int getFlag() {
        return flag;
    }
}
