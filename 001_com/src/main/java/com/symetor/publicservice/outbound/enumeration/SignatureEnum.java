/*
 * Signature algorithms, where code holds the JCA Mac algorithm name.
 */
package com.symetor.publicservice.outbound.enumeration;

/**
 * 签名算法
 */
public enum SignatureEnum {

    HMAC_SHA1("HmacSHA1");

    private final String code;

    SignatureEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
