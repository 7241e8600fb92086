/*
 * URL scheme constants, each carrying its lower-case scheme text in code.
 */
package com.symetor.publicservice.outbound.enumeration;

/**
 * 通讯协议
 */
public enum ProtocolEnum {

    HTTP("http"),
    HTTPS("https");

    private final String code;

    ProtocolEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
