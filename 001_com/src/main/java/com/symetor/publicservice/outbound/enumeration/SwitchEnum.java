/*
 * Names of the encryption and signing switches in the control parameters, read through code.
 */
package com.symetor.publicservice.outbound.enumeration;

/**
 * 加密控制参数的开关名
 */
public enum SwitchEnum {

    ECRP("ecrp"),
    SGN("sgn");

    private final String code;

    SwitchEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
