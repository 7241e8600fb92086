/*
 * Holds an HSM response with an optional HEAD prefix cut off, and formats error codes for
 * messages.
 */
package com.brineza.pboc.command;

/**
 * 加密机响应数据: 2位十六进制字符的错误码, 之后为输出数据
 */
public class HSMResponseData {

    private byte[] data;

    /**
     * @param resp    加密机返回的数据包(不含2字节长度)
     * @param hasHead 为true时去掉包头(HEAD)
     */
    public HSMResponseData(byte[] resp, boolean hasHead) {
        // The prefix is as many bytes as HEAD has characters, so resp must be at least that long.
        int headLen = hasHead ? HSMCommandIC.getHEAD().length() : 0;
        data = new byte[resp.length - headLen];
        System.arraycopy(resp, headLen, data, 0, data.length);
    }

    public byte[] getData() {
        return data;
    }

    public String getErrorInfo(int errorCode) {
        // Example: 10 gives A, padded to 0A; 255 gives FF.
        String code = Integer.toHexString(errorCode).toUpperCase();
        return "HSM error code " + (code.length() < 2 ? "0" + code : code);
    }
}
