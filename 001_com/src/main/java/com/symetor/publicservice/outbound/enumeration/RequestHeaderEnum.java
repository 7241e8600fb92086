/*
 * Names of the custom request headers for custom data, signature and dynamic password, read
 * through code.
 */
package com.symetor.publicservice.outbound.enumeration;

/**
 * 请求头名称
 */
public enum RequestHeaderEnum {

    CUSTOM_HEADER("C-Custom-Header"),
    SIGNATURE("C-Signature"),
    DYNAMIC_PASSWORD("C-Dynamic-Password");

    private final String code;

    RequestHeaderEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
