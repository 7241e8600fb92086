/*
 * Bean for a service response that carries the status, text body, raw bytes, header map and
 * business id. Result's constructor copies the status, body and business id from it.
 */
package com.symetor.publicservice.outbound.pojo;

import java.util.Map;

/**
 * 服务调用的响应：状态码、报文体(文本和字节)、响应头和流水号
 */
public class ResponseMessage {

    private String responseStatus;

    private String responseBody;

    private byte[] responseBytes;

    /**
     * The setter stores the map reference itself, so later changes to that map show up here.
     */
    private Map<String, String> responseHeader;

    private String businessId;

    public String getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(String responseStatus) {
        this.responseStatus = responseStatus;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public byte[] getResponseBytes() {
        return responseBytes;
    }

    public void setResponseBytes(byte[] responseBytes) {
        this.responseBytes = responseBytes;
    }

    public Map<String, String> getResponseHeader() {
        return responseHeader;
    }

    public void setResponseHeader(Map<String, String> responseHeader) {
        this.responseHeader = responseHeader;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    @Override
    public String toString() {
        // Leaves responseBytes out but prints the header map and the whole text body, so a large
        // body produces a long string.
        return "ResponseMessage{responseStatus=" + responseStatus + ", businessId=" + businessId
                + ", responseHeader=" + responseHeader + ", responseBody=" + responseBody + "}";
    }
}
