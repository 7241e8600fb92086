/*
 * Bean of two strings returned by work key negotiation. Both stay null until set, and nothing here
 * decrypts cipherKey.
 */
package com.symetor.publicservice.outbound.pojo;

/**
 * 工作密钥协商结果：工作密钥密文和动态口令
 */
public class WorkKeyNegoCpa {

    private String cipherKey;

    private String dynamicPassword;

    public String getCipherKey() {
        return cipherKey;
    }

    public void setCipherKey(String cipherKey) {
        this.cipherKey = cipherKey;
    }

    public String getDynamicPassword() {
        return dynamicPassword;
    }

    public void setDynamicPassword(String dynamicPassword) {
        this.dynamicPassword = dynamicPassword;
    }
}
