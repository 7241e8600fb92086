/*
 * Message encryption choices and the codes that name them; AES is named "ps2".
 */
package com.symetor.publicservice.outbound.enumeration;

/**
 * 报文加密算法
 */
public enum SecurityEnum {

    SM4("sm4"),
    AES("ps2");

    private final String code;

    SecurityEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
