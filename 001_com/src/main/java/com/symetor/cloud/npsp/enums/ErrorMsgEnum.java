/*
 * Pairs each error code with its message and allows a message to be looked up from a code.
 */
package com.symetor.cloud.npsp.enums;

public enum  ErrorMsgEnum {


    PARAM_NOT_NULL("ICR0000001", "参数不能为空！"),
    NOT_IMAGE("ICR00000002", "上传文件不是图片！"),
    EXCEED_MAXIMUM("ICR00000003", "上传文件超过最大值！"),
    CONFIG_ERROR("ICR00000004", "配置文件信息错误！"),
    FILE_NOT_FOUND("ICR00000005", "文件不存在！"),
    /**
     * NPSPApplication uses this constant's code when a service call throws.
     */
    ICR_SERVICE_EXEPTION("ICR0000999", "ICR服务调用常！");

    private String code;
    private String msg;

    private ErrorMsgEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * The values are scanned in declaration order and the first equal code wins. A null or unknown
     * code matches nothing and yields the unknown-error text.
     */
    public static String getMsgByCode(String code) {
        for (ErrorMsgEnum item : ErrorMsgEnum.values()) {
            if (item.getCode().equals(code)) {
                return item.msg;
            }
        }
        return getUnknowErrorMsg();
    }

    public static String getUnknowErrorMsg() {
        return "未知错误信息";
    }
}
