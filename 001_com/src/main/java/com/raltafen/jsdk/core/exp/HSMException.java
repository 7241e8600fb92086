/*
 * Carries a device error code and message as an unchecked exception, with constructors that take a
 * raw code, an ErrorCodeEnum, or both, and build the exception message from them.
 */
package com.raltafen.jsdk.core.exp;

import com.raltafen.jsdk.core.params.ErrorCodeEnum;

/**
 * 密码设备异常类
 */
public class HSMException extends RuntimeException {
    private Integer errCode;
    private String errMsg;

    /**
     * The message joins errMsg and the code with no separator, e.g. "fail" and 5 give "failret=
     * 5".
     */
    public HSMException(Integer errCode, String errMsg) {
        super(errMsg + "ret= " + errCode);
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public HSMException(ErrorCodeEnum codeEnum) {
        super(codeEnum.getMessage() + "ret = " + codeEnum.getCode());
        this.errCode = codeEnum.getCode();
        this.errMsg = codeEnum.getMessage();
    }

    public HSMException(Integer errCode, ErrorCodeEnum codeEnum) {
        super(codeEnum.getMessage() + "ret= " + errCode);
        this.errCode = errCode;
        this.errMsg = codeEnum.getMessage();
    }

    /**
     * errMsg stays null here, while the String-only constructor instead leaves errCode null.
     */
    public HSMException(Integer errCode) {
        super("调用接口失败！");
        this.errCode = errCode;
    }

    public HSMException(String errMsg) {
        super(errMsg);
        this.errMsg = errMsg;
    }

    public Integer getErrCode() {
        return errCode;
    }

    public void setErrCode(Integer errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
