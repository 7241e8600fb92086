/*
 * Certificate validity window with begin and end times as strings, set once in the constructor and
 * only read after that.
 */
package com.raltafen.jsdk.core.params;

/**
 * 证书有效期的起止时间.
 */
public class ValidDate {
    private String beginTime;
    private String endTime;

    public ValidDate(String beginTime, String endTime) {
        this.beginTime = beginTime;
        this.endTime = endTime;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
