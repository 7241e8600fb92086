/*
 * Pairs every SDK failure condition with a numeric code and a message text. Most codes are a
 * category base from ErrorCodeDefine plus a small offset, so a constant's code moves with its
 * base, while three use fixed literals. Callers read the pair through getCode and getMessage.
 * toString puts the string from LogUtil.getCurrentStackInfo in front of both.
 */
package com.raltafen.jsdk.core.params;

import com.raltafen.jsdk.core.util.LogUtil;

/**
 * 错误码对应的提示.
 */
public enum ErrorCodeEnum {
    /**
     * Offsets from baseCode in this enum are 1, 2 and 5, so a new baseCode entry needs an offset
     * none of these use.
     */
    E_PARAM_NULL(ErrorCodeDefine.baseCode + 1, "参数为null！"),
    /**
     * These three codes are literal numbers, so they stay fixed if any ErrorCodeDefine base
     * changes.
     */
    E_GET_PROTECT_INFO(20121, "get protect msg error!"),
    E_GET_DEV_ID_ERROR(20122, "get dev id error!"),
    E_GET_DLL_ERROR(20123, "get dll/so error: NOT FOUND!"),
    E_DESTROY(ErrorCodeDefine.baseCode + 2, "参数已被销毁！"),
    
    /**
     * Parameter-check codes add 1, 3 and 4 to paramType.
     */
    E_PARAM_IV_LENGTH_ERROR(ErrorCodeDefine.paramType + 1, "iv数据长度非法！"),
    E_PARAM_VERIFY_TYPE_ERROR(ErrorCodeDefine.paramType + 3, "使用数据验签的类型错误！"),
    E_PARAM_DATA_CONVERT(ErrorCodeDefine.paramType + 4, "不支持的大小端类型转换！"),
    
    E_RANDOM_LENGTH(ErrorCodeDefine.baseCode + 5, "随机数输入长度错误！最小长度为8字节！"),
    
    // 签名运算错误码
    E_CALC_SIGN(ErrorCodeDefine.basicCalcType + 19, "签名运算错误！"),
    /**
     * Signing and verification failures at the basic calculation level take basicCalcType plus 19
     * and 20.
     */
    E_CALC_VERIFY(ErrorCodeDefine.basicCalcType + 20, "验证签名运算错误！"),
    
    // 数据加密功能-文件加密
    E_FUNC_CALC_FILE_STORE_ENC_FINAL(ErrorCodeDefine.funcCalcType + 4, "文件存储加密final运算失败！"),
    // 数据解密功能-文件解密
    E_FUNC_CALC_FILE_STORE_DEC(ErrorCodeDefine.funcCalcType + 5, "文件存储解密运算失败！"),
    E_FUNC_CALC_FILE_STORE_DEC_INIT(ErrorCodeDefine.funcCalcType + 6, "文件存储解密init运算失败！"),
    E_FUNC_CALC_FILE_STORE_DEC_UPDATE(ErrorCodeDefine.funcCalcType + 7, "文件存储解密update运算失败！"),
    E_FUNC_CALC_FILE_STORE_DEC_FINAL(ErrorCodeDefine.funcCalcType + 8, "文件存储解密final运算失败！"),
    // 数据加密功能-数据加密
    E_FUNC_CALC_ITEM_STORE_ENC(ErrorCodeDefine.funcCalcType + 9, "数据存储加密运算失败！"),
    /**
     * Most operation families here take four consecutive funcCalcType offsets: the whole
     * operation, then init, update and final. For example, item-store encryption runs from 9 to
     * 12.
     */
    E_FUNC_CALC_ITEM_STORE_ENC_INIT(ErrorCodeDefine.funcCalcType + 10, "数据存储加密init运算失败！"),
    E_FUNC_CALC_ITEM_STORE_ENC_UPDATE(ErrorCodeDefine.funcCalcType + 11, "数据存储加密update运算失败！"),
    E_FUNC_CALC_ITEM_STORE_ENC_FINAL(ErrorCodeDefine.funcCalcType + 12, "数据存储加密final运算失败！"),
    // 数据解密功能-数据解密
    E_FUNC_CALC_ITEM_STORE_DEC(ErrorCodeDefine.funcCalcType + 13, "数据存储解密运算失败！"),
    E_FUNC_CALC_ITEM_STORE_DEC_INIT(ErrorCodeDefine.funcCalcType + 14, "数据存储解密init运算失败！"),
    E_FUNC_CALC_ITEM_STORE_DEC_UPDATE(ErrorCodeDefine.funcCalcType + 15, "数据存储解密update运算失败！"),
    E_FUNC_CALC_ITEM_STORE_DEC_FINAL(ErrorCodeDefine.funcCalcType + 16, "数据存储解密final运算失败！"),
    
    // 数据加密功能-文件传输加密
    E_FUNC_CALC_FILE_TRANS_ENC(ErrorCodeDefine.funcCalcType + 17, "文件传输加密运算失败！"),
    E_FUNC_CALC_FILE_TRANS_ENC_INIT(ErrorCodeDefine.funcCalcType + 18, "文件传输加密init运算失败！"),
    E_FUNC_CALC_FILE_TRANS_ENC_UPDATE(ErrorCodeDefine.funcCalcType + 19, "文件传输加密update运算失败！"),
    E_FUNC_CALC_FILE_TRANS_ENC_FINAL(ErrorCodeDefine.funcCalcType + 20, "文件传输加密final运算失败！"),
    // 文件传输解密
    E_FUNC_CALC_FILE_TRANS_DEC(ErrorCodeDefine.funcCalcType + 21, "文件传输解密运算失败！"),
    E_FUNC_CALC_FILE_TRANS_DEC_INIT(ErrorCodeDefine.funcCalcType + 22, "文件传输解密init运算失败！"),
    E_FUNC_CALC_FILE_TRANS_DEC_UPDATE(ErrorCodeDefine.funcCalcType + 23, "文件传输解密update运算失败！"),
    E_FUNC_CALC_FILE_TRANS_DEC_FINAL(ErrorCodeDefine.funcCalcType + 24, "文件传输解密final运算失败！"),
    
    // 数据加密功能-数据隔离
    E_FUNC_CALC_DATA_ISO_ENC(ErrorCodeDefine.funcCalcType + 25, "数据隔离加密运算失败！"),
    E_FUNC_CALC_DATA_ISO_ENC_INIT(ErrorCodeDefine.funcCalcType + 26, "数据隔离加密init运算失败！"),
    E_FUNC_CALC_DATA_ISO_ENC_UPDATE(ErrorCodeDefine.funcCalcType + 27, "数据隔离加密update运算失败！"),
    E_FUNC_CALC_DATA_ISO_ENC_FINAL(ErrorCodeDefine.funcCalcType + 28, "数据隔离加密final运算失败！"),
    // 数据解密功能-数据隔离
    E_FUNC_CALC_DATA_ISO_DEC(ErrorCodeDefine.funcCalcType + 29, "数据隔离解密运算失败！"),
    E_FUNC_CALC_DATA_ISO_DEC_INIT(ErrorCodeDefine.funcCalcType + 30, "数据隔离解密init运算失败！"),
    E_FUNC_CALC_DATA_ISO_DEC_UPDATE(ErrorCodeDefine.funcCalcType + 31, "数据隔离解密update运算失败！"),
    E_FUNC_CALC_DATA_ISO_DEC_FINAL(ErrorCodeDefine.funcCalcType + 32, "数据隔离解密final运算失败！"),
    
    // 数据传输加密
    E_FUNC_CALC_MSG_TRANS_ENC(ErrorCodeDefine.funcCalcType + 33, "消息传输加密运算失败！"),
    /**
     * Message transfer has no init, update or final stages, so encryption and decryption take one
     * offset each, 33 and 34.
     */
    E_FUNC_CALC_MSG_TRANS_DEC(ErrorCodeDefine.funcCalcType + 34, "消息传输解密运算失败！"),
    
    // 数字签名- 摘要
    E_FUNC_CALC_DIGEST(ErrorCodeDefine.funcCalcType + 35, "摘要运算失败！"),
    E_FUNC_CALC_DIGEST_INIT(ErrorCodeDefine.funcCalcType + 36, "摘要init运算失败！"),
    E_FUNC_CALC_DIGEST_UPDATE(ErrorCodeDefine.funcCalcType + 37, "摘要update运算失败！"),
    E_FUNC_CALC_DIGEST_FINAL(ErrorCodeDefine.funcCalcType + 38, "摘要final运算失败！"),
    // 数字签名- 数字签名/签名验证
    E_FUNC_CALC_SIG(ErrorCodeDefine.funcCalcType + 39, "签名运算失败！"),
    E_FUNC_CALC_SIG_INIT(ErrorCodeDefine.funcCalcType + 40, "签名init运算失败！"),
    E_FUNC_CALC_SIG_UPDATE(ErrorCodeDefine.funcCalcType + 41, "签名update运算失败！"),
    E_FUNC_CALC_SIG_FINAL(ErrorCodeDefine.funcCalcType + 42, "签名final运算失败！"),
    // 数字签名- 数字签名/签名验证- 验证签名
    E_FUNC_CALC_VERIFY_INIT(ErrorCodeDefine.funcCalcType + 44, "验证签名init运算失败！"),
    /**
     * Verification stages sit at offsets 44 to 46, with no whole-operation constant ahead of them.
     */
    E_FUNC_CALC_VERIFY_UPDATE(ErrorCodeDefine.funcCalcType + 45, "验证签名update运算失败！"),
    E_FUNC_CALC_VERIFY_FINAL(ErrorCodeDefine.funcCalcType + 46, "验证签名final运算失败！"),
    
    // 密钥/证书管理
    // 密钥衍生
    E_FUNC_CALC_DRIVE_LIST_LEN(ErrorCodeDefine.funcCalcType + 64, "密钥衍生数量错误：数量小于等于0！"),
    E_FUNC_CALC_DRIVE_LIST_LEN_NOT_EQUAL(ErrorCodeDefine.funcCalcType + 64, "密钥衍生数量与密钥衍生使用数组的长度不一致！"),
    
    /**
     * This lone semicolon ends the constant list, so new constants go above it, each followed by a
     * comma.
     */
    ;
    /**
     * Both fields are set once per constant when the enum loads. setCode and setMessage change
     * that single shared instance, so every caller in the JVM sees the new value.
     */
    private Integer code;
    private String message;
    
    ErrorCodeEnum(Integer code, String message) {
        this.code = code;
        this.message = message;
    }
    
    /**
     * This is not null for the declared constants, since each passes an int expression that is
     * boxed on construction.
     */
    public Integer getCode() {
        return code;
    }
    
    public void setCode(Integer code) {
        this.code = code;
    }
    
    public String getMessage() {
        return message;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    @Override
    public String toString() {
        // Produces the LogUtil string followed by {code=<code>, message='<message>'}, with the
        // message in single quotes.
        return LogUtil.getCurrentStackInfo()
                + "{" +
                "code=" + code +
                ", message='" + message + '\'' +
                '}';
    }
}
