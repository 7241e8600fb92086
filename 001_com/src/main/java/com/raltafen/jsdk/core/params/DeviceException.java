/*
 * Unchecked device error holding an Integer code and a message field that getMessage returns in
 * place of the superclass message.
 */
package com.raltafen.jsdk.core.params;

public class DeviceException extends RuntimeException{

    Integer errCode;
    String message;

    public Integer getErrCode() {
        return errCode;
    }

    public void setErrCode(Integer errCode) {
        this.errCode = errCode;
    }

    /**
     * Returns the field, not the text passed to super: after the Integer-only constructor it gives
     * null, and after the enum constructors it lacks the code suffix.
     */
    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }


    /**
     * Throws NullPointerException if errCode is null, since it calls toString on it.
     */
    public DeviceException(Integer errCode) {
        super(errCode.toString());
        this.errCode = errCode;
    }

    public DeviceException(String message) {
        super(message);
        this.message = message;
    }

    public DeviceException(Integer errCode, String message) {
        super(message);
        this.errCode = errCode;
        this.message = message;
    }

    public DeviceException(ErrorCodeEnum codeEnum)
    {
        super(codeEnum.getMessage() + "ret = " + codeEnum.getCode());
        this.errCode = codeEnum.getCode();
        this.message = codeEnum.getMessage();
    }


    public DeviceException(Integer errCode, ErrorCodeEnum codeEnum)
    {
        super(codeEnum.getMessage() + "ret= " + errCode);
        this.errCode = errCode;
        this.message = codeEnum.getMessage();
    }

}
