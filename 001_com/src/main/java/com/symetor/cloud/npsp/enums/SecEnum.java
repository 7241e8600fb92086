/*
 * Holds code and label pairs for the encryption modes, the authentication switch and a
 * service-failure code.
 */
package com.symetor.cloud.npsp.enums;

/**用以存放动态口令的安全机制*/
public enum SecEnum {
    /******安全类型加密 ********/

    // 不加密
    SEC_NO("0", "不加密"),
    // 全报文加密
    SEC_ALL("1", "全报文加密"),
    // 关键字加密
    SEC_KEY("2", "关键字加密"),
    // 是否进行权限认证
    SEC_AUTH("1", "权限认证"),
    /**
     * Codes repeat across groups, for example SEC_ALL and SEC_AUTH are both "1", so a code alone
     * cannot identify a constant.
     */
    SEC_AUTH_NOT("0", "不进行权限认证"),
    // 服务调用异常
    ICR_SERVICE_EXEPTION("ICR0000999", "ICR服务调用常！");
    // 错误信息
    private String code;
    private String message;

    private SecEnum(String code, String message) {
        this.code = code;
        this.message = message;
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

}
