/*
 * Service call result bean that can be filled through setters or built from a ResponseMessage.
 * traceId, code and body come from the response, and message is filled separately.
 */
package com.symetor.cloud.npsp.entity;

import com.symetor.publicservice.outbound.pojo.ResponseMessage;

/**
 * 服务调用结果：跟踪号、返回码、信息和服务返回的报文体
 */
public class Result {

    private String traceId;

    private String code;

    private String message;

    private String body;

    public Result() {
    }

    /**
     * Copies businessId into traceId, responseStatus into code and responseBody into body. message
     * stays null, and a null argument throws NullPointerException.
     */
    public Result(ResponseMessage responseMessage) {
        this.traceId = responseMessage.getBusinessId();
        this.code = responseMessage.getResponseStatus();
        this.body = responseMessage.getResponseBody();
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
