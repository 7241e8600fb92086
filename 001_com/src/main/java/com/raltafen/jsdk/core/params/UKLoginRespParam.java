/*
 * Result of a USBKey login holding the retry count, status and message. All three are set only by
 * the constructor, and there are no setters, so a built result is read-only.
 */
package com.raltafen.jsdk.core.params;

/**
 * USBKey登录结果: 剩余重试次数, 状态 (0 成功, -1 PIN码错误) 和提示.
 */
public class UKLoginRespParam {
    private int retryCount;
    private int status;
    private String message;

    public UKLoginRespParam(int retryCount, int status, String message) {
        this.retryCount = retryCount;
        this.status = status;
        this.message = message;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
