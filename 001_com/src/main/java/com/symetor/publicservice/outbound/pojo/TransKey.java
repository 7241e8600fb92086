/*
 * Plain bean of three strings. Every field is null until its setter is called, and no setter
 * checks its input.
 */
package com.symetor.publicservice.outbound.pojo;

/**
 * 协商工作密钥时加密送给服务端的敏感数据：appSecret、加密算法，AES时附带加密关键字
 */
public class TransKey {

    private String appSecret;

    private String encAlg;

    private String cipherKey;

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getEncAlg() {
        return encAlg;
    }

    public void setEncAlg(String encAlg) {
        this.encAlg = encAlg;
    }

    public String getCipherKey() {
        return cipherKey;
    }

    public void setCipherKey(String cipherKey) {
        this.cipherKey = cipherKey;
    }
}
