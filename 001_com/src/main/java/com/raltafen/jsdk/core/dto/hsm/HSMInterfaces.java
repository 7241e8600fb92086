package com.raltafen.jsdk.core.dto.hsm;

import com.raltafen.jsdk.core.params.UnsignedInt;
import com.raltafen.jsdk.core.params.UnsignedIntRef;
import com.raltafen.jsdk.core.util.HSMSearchPathUtil;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

/**
 * 数字保险柜接口
 */
public interface HSMInterfaces extends Library {

    /***
     * 全局实例
     */
    HSMInterfaces adopt = Native.load(HSMSearchPathUtil.getEnvPath(), HSMInterfaces.class);

    /**
     * 数字保险柜平台初始化接口
     * @return 错误码
     */
    int SMS_Initlize();

    /**
     * 数字保险柜平台终止接口
     * @return 错误码
     */
    int SMS_Finalize();

    /**
     * 数字保险柜设备打开接口
     * @param pDeviceName 设备名称
     * @param phService 返回的存储服务句柄
     * @return 错误码
     */
    int SMS_OpenService(String pDeviceName, PointerByReference phService);

    /**
     * 数字保险柜设备关闭接口
     * @param hService 存储服务句柄
     * @return 错误码
     */
    int SMS_CloseService(Pointer hService);

    /**
     * 数字保险柜错误信息域数据输出接口
     * @param pErrMsg 错误信息缓冲区
     * @param MsgLen 错误信息缓冲区的长度
     * @return 错误码
     */
    int SMS_GetLastError(byte[] pErrMsg, int MsgLen);

    /**
     * 数字保险柜设备登录接口
     * @param hService 存储服务句柄
     * @param pPwd 登录口令
     * @return 错误码
     */
    int SMS_LoginService(Pointer hService, String pPwd);

    /**
     * 批量加密
     * @param hService 存储服务句柄
     * @param pKeyLabel 密钥
     * @param pInData 数据
     * @param inDataLen 数据长度
     * @param pOutData 保存返回结果
     * @param pOutDataLen 返回的数据长度
     * @return  错误码
     */
    int SMS_FileDataStorage_Encrypt(Pointer hService, String pKeyLabel, byte[] pInData, int inDataLen, byte[] pOutData, UnsignedIntRef pOutDataLen);

    /**
     * 批量加密初始化
     * @param hService 存储服务句柄
     * @param pKeyLabel 密钥
     * @param phContext 句柄
     * @return 错误码
     */
    int SMS_FileDataStorage_EncryptInit(Pointer hService, String pKeyLabel, PointerByReference phContext);

    /**
     * 批量加密每次调用
     * @param hContext 句柄
     * @param pInData 数据
     * @param inDataLen 数据长度
     * @param pOutData 保存返回结果
     * @param pOutDataLen 返回的数据长度
     * @return 错误码
     */
    int SMS_FileDataStorage_EncryptUpdate(Pointer hContext, byte[] pInData, int inDataLen, byte[] pOutData, UnsignedIntRef pOutDataLen);

    /**
     * 批量加密结束
     * @param hContext 句柄
     * @param pInData 数据
     * @param inDataLen 数据长度
     * @param pOutData 保存返回结果
     * @param pOutDataLen 返回的数据长度
     * @return 错误码
     */
    int SMS_FileDataStorage_EncryptFinal(Pointer hContext, Pointer pInData, UnsignedInt inDataLen, Pointer pOutData, UnsignedIntRef pOutDataLen);

    /**
     * 批量解密
     * @param hService 存储服务句柄
     * @param pKeyLabel 密钥
     * @param pInData 待解密数据
     * @param pInDataLen 待解密数据长度
     * @param pOutData 保存返回结果
     * @param pOutDataLen 返回的数据长度
     * @return 错误码
     */
    int SMS_FileDataStorage_Decrypt(Pointer hService, String pKeyLabel, Pointer pInData, UnsignedInt pInDataLen, Pointer pOutData, UnsignedIntRef pOutDataLen);

    /**
     * 批量解密初始化
     * @param hService 存储服务句柄
     * @param pKeyLabel 密钥
     * @param phContext 句柄
     * @return 错误码
     */
    int SMS_FileDataStorage_DecryptInit(Pointer hService, String pKeyLabel,PointerByReference phContext);

    /**
     * 批量解密每次调用
     * @param hContext 句柄
     * @param pInData 待解密数据
     * @param pInDataLen 待解密数据长度
     * @param pOutData 保存返回结果
     * @param pOutDataLen 返回的数据长度
     * @return 错误码
     */
    int SMS_FileDataStorage_DecryptUpdate(Pointer hContext, Pointer pInData, UnsignedInt pInDataLen, Pointer pOutData, UnsignedIntRef pOutDataLen);

    /**
     * 批量解密结束
     * @param hContext 句柄
     * @param pInData 待解密数据
     * @param pInDataLen 待解密数据长度
     * @param pOutData 保存返回结果
     * @param pOutDataLen 返回的数据长度
     * @return 错误码
     */
    int SMS_FileDataStorage_DecryptFinal(Pointer hContext, Pointer pInData, UnsignedInt pInDataLen, Pointer pOutData, UnsignedIntRef pOutDataLen);

    /**
     * 文件形式加密
     * @param hService 存储服务句柄
     * @param pKeyLabel 密钥
     * @param pInData 待加密数据
     * @param pInDataLen 待加密数据长度
     * @param pOutData 保存返回结果
     * @param pOutDataLen 返回的数据长度
     * @return 错误码
     */
    int SMS_ItemDataStorage_Encrypt(Pointer hService, String pKeyLabel, Pointer pInData, UnsignedInt pInDataLen, Pointer pOutData, UnsignedIntRef pOutDataLen);

    /**
     * 文件形式解密
     * @param hService 存储服务句柄
     * @param pKeyLabel 密钥
     * @param pInData 待解密数据
     * @param pInDataLen 待解密数据长度
     * @param pOutData 保存返回结果
     * @param pOutDataLen 返回的数据长度
     * @return 错误码
     */
    int SMS_ItemDataStorage_Decrypt(Pointer hService, String pKeyLabel, Pointer pInData, UnsignedInt pInDataLen, Pointer pOutData, UnsignedIntRef pOutDataLen);

    /**
     * 批量文件加密
     * @param hService 存储服务句柄
     * @param pKeyLabel 密钥
     * @param pInData 待加密数据
     * @param pInDataLen 待加密数据长度
     * @param pOutData 保存返回结果
     * @param pOutDataLen 返回的数据长度
     * @return 错误码
     */
    int SMS_FileDataTransfer_Encrypt(Pointer hService, String pKeyLabel, Pointer pInData, UnsignedInt pInDataLen, Pointer pOutData, UnsignedIntRef pOutDataLen);

    /**
     * 批量文件加密初始化
     * @param hService 存储服务句柄
     * @param pKeyLabel 密钥
     * @param phContext 句柄
     * @return 错误码
     */
    int SMS_FileDataTransfer_EncryptInit(Pointer hService, String pKeyLabel, PointerByReference phContext);

    /**
     * 批量文件加密每次调用
     * @param hContext 句柄
     * @param pInData 待加密数据
     * @param pInDataLen 待加密数据长度
     * @param pOutData 保存返回结果
     * @param pOutDataLen 返回的数据长度
     * @return 错误码
     */
    int SMS_FileDataTransfer_EncryptUpdate(Pointer hContext, Pointer pInData, UnsignedInt pInDataLen, Pointer pOutData, UnsignedIntRef pOutDataLen);

    /**
     * 批量文件加密结束
     * @param hContext 句柄
     * @param pInData 待加密数据
     * @param pInDataLen 待加密数据长度
     * @param pOutData 保存返回结果
     * @param pOutDataLen 返回的数据长度
     * @return 错误码
     */
    int SMS_FileDataTransfer_EncryptFinal(Pointer hContext, Pointer pInData, UnsignedInt pInDataLen, Pointer pOutData, UnsignedIntRef pOutDataLen);

    /**
     * 批量文件解密
     * @param hService 存储服务句柄
     * @param pInData 待解密数据
     * @param pInDataLen 待解密数据长度
     * @param pOutData 保存返回结果
     * @param pOutDataLen 返回的数据长度
     * @return 错误码
     */
    int SMS_FileDataTransfer_Decrypt(Pointer hService, Pointer pInData, UnsignedInt pInDataLen, Pointer pOutData, UnsignedIntRef pOutDataLen);

    /**
     * 批量文件解密初始化
     * @param hService 存储服务句柄
     * @param phContext 句柄
     * @return 错误码
     */
    int SMS_FileDataTransfer_DecryptInit(Pointer hService, PointerByReference phContext);

    /**
     * 批量文件解密每次调用
     * @param hContext 句柄
     * @param pInData 待解密数据
     * @param pInDataLen 待解密数据长度
     * @param pOutData 保存返回结果
     * @param pOutDataLen 返回的数据长度
     * @return 错误码
     */
    int SMS_FileDataTransfer_DecryptUpdate(Pointer hContext, Pointer pInData, UnsignedInt pInDataLen, Pointer pOutData, UnsignedIntRef pOutDataLen);

    /**
     * 批量文件解密结束
     * @param hContext 句柄
     * @param pInData 待解密数据
     * @param pInDataLen 待解密数据长度
     * @param pOutData 保存返回结果
     * @param pOutDataLen 返回的数据长度
     * @return 错误码
     */
    int SMS_FileDataTransfer_DecryptFinal(Pointer hContext, Pointer pInData,  UnsignedInt pInDataLen, Pointer pOutData, UnsignedIntRef pOutDataLen);

    /**
     * 隔离区数据封装
     * @param hService 存储服务句柄
     * @param pKeyLable 密钥
     * @param pDataTag 数据标签
     * @param pInData 待加密数据
     * @param pInDataLen 待加密数据长度
     * @param pOutData 保存返回结果
     * @param pOutDataLen 返回加密后数据长度
     * @return 错误码
     */
    int SMS_DataIsolation_Encrypt(Pointer hService, String pKeyLable, String pDataTag, Pointer pInData,  UnsignedInt pInDataLen, Pointer pOutData, UnsignedIntRef pOutDataLen);

    /**
     * 隔离区数据解析
     * @param hService 存储服务句柄
     * @param pInData 待解密数据
     * @param pInDataLen 待解密数据长度
     * @param pOutData 保存返回结果
     * @param pOutDataLen 返回的数据长度
     * @return 错误码
     */
    int SMS_DataIsolation_Decrypt(Pointer hService, Pointer pInData, UnsignedInt pInDataLen, Pointer pOutData, UnsignedIntRef pOutDataLen);

    /**
     * 隔离区数据转换加密初始化
     * @param hService 存储服务句柄
     * @param pKeyLable 密钥
     * @param pDataTag 数据标签
     * @param phContext 句柄
     * @return 错误码
     */
    int SMS_DataIsolation_EncryptInit(Pointer hService, String pKeyLable, String pDataTag, PointerByReference phContext);

    /**
     * 隔离区数据转换加密每次调用
     * @param hContext 句柄
     * @param pInData 待加密数据
     * @param pInDataLen 待加密数据长度
     * @param pOutData 保存返回结果
     * @param pOutDataLen 返回加密后数据长度
     * @return 错误码
     */
    int SMS_DataIsolation_EncryptUpdate(Pointer hContext, Pointer pInData, UnsignedInt pInDataLen, Pointer pOutData, UnsignedIntRef pOutDataLen);

    /**
     * 隔离区数据转换加密结束
     * @param hContext 句柄
     * @param pInData 待加密数据
     * @param pInDataLen 待加密数据长度
     * @param pOutData 保存返回结果
     * @param pOutDataLen 返回加密后数据长度
     * @return 错误码
     */
    int SMS_DataIsolation_EncryptFinal(Pointer hContext, Pointer pInData, UnsignedInt pInDataLen, Pointer pOutData, UnsignedIntRef pOutDataLen);

    /**
     * 隔离区数据转换解密初始化
     * @param hService 存储服务句柄
     * @param phContext 句柄
     * @return 错误码
     */
    int SMS_DataIsolation_DecryptInit(Pointer hService, PointerByReference phContext);

    /**
     * 隔离区数据转换解密每次调用
     * @param hContext 句柄
     * @param pInData 待解密数据
     * @param pInDataLen 待解密数据长度
     * @param pOutData 保存返回结果
     * @param pOutDataLen 返回的数据长度
     * @return 错误码
     */
    int SMS_DataIsolation_DecryptUpdate(Pointer hContext, Pointer pInData, UnsignedInt pInDataLen, Pointer pOutData, UnsignedIntRef pOutDataLen);

    /**
     * 隔离区数据转换解密结束
     * @param hContext 句柄
     * @param pInData 待解密数据
     * @param pInDataLen 待解密数据长度
     * @param pOutData 保存返回结果
     * @param pOutDataLen 返回的数据长度
     * @return 错误码
     */
    int SMS_DataIsolation_DecryptFinal(Pointer hContext, Pointer pInData, UnsignedInt pInDataLen, Pointer pOutData, UnsignedIntRef pOutDataLen);

    /**
     * 数据报文形式加密接口
     * @param hService 存储服务句柄
     * @param pKeyLable 密钥
     * @param pInData 待加密数据
     * @param pInDataLen 待加密数据长度
     * @param pOutData 保存返回结果
     * @param pOutDataLen 返回的数据长度
     * @return 错误码
     */
    int SMS_MsgDataTransfer_Encrypt(Pointer hService, String pKeyLable, Pointer pInData, UnsignedInt pInDataLen, Pointer pOutData, UnsignedIntRef pOutDataLen);

    /**
     * 数据报文形式解密接口
     * @param hService 存储服务句柄
     * @param pKeyLable 密钥
     * @param pInData 待解密数据
     * @param pInDataLen 待解密数据长度
     * @param pOutData 保存返回结果
     * @param pOutDataLen 返回的数据长度
     * @return 错误码
     */
    int SMS_MsgDataTransfer_Decrypt(Pointer hService, String pKeyLable, Pointer pInData, UnsignedInt pInDataLen, Pointer pOutData, UnsignedIntRef pOutDataLen);

    /**
     * 杂凑算法摘要计算接口
     * @param hService 存储服务句柄
     * @param pInData 数据
     * @param pInDataLen 数据长度
     * @param pOutData  保存返回结果
     * @param pOutDataLen 返回的数据长度
     * @return 错误码
     */
    int SMS_Digest(Pointer hService, Pointer pInData, UnsignedInt pInDataLen, Pointer pOutData, UnsignedIntRef pOutDataLen);

    /**
     * 杂凑算法摘要计算接口初始化
     * @param hService 存储服务句柄
     * @param phContext 句柄
     * @return 错误码
     */
    int SMS_DigestInit(Pointer hService, PointerByReference phContext);

    /**
     * 杂凑算法摘要计算接口每次调用
     * @param hContext 句柄
     * @param pInData 数据
     * @param pInDataLen 数据长度
     * @return 错误码
     */
    int SMS_DigestUpdate(Pointer hContext, Pointer pInData, UnsignedInt pInDataLen);

    /**
     * 杂凑算法摘要计算接口结束调用
     * @param hContext 句柄
     * @param pInData 数据
     * @param pInDataLen 数据长度
     * @param pOutData  保存返回结果
     * @param pOutDataLen 返回的数据长度
     * @return 错误码
     */
    int SMS_DigestFinal(Pointer hContext, Pointer pInData, UnsignedInt pInDataLen, Pointer pOutData, UnsignedIntRef pOutDataLen);

    /**
     * 批量签名接口
     * @param hService 存储服务句柄
     * @param pInData 数据
     * @param pInDataLen 数据长度
     * @param pOutData  保存返回结果
     * @param pOutDataLen 返回的数据长度
     * @return 错误码
     */
    int SMS_WrapSign(Pointer hService, Pointer pInData, UnsignedInt pInDataLen, Pointer pOutData, UnsignedIntRef pOutDataLen);

    /**
     * 批量验证接口
     * @param hService 存储服务句柄
     * @param pInData 数据
     * @param pInDataLen 数据长度
     * @param pSignData  签名数据
     * @param pSignDataLen 签名数据长度
     * @return 错误码
     */
    int SMS_WrapVerify(Pointer hService, Pointer pInData, UnsignedInt pInDataLen, Pointer pSignData, UnsignedInt pSignDataLen);

    /**
     * 批量签名初始化
     * @param hService 存储服务句柄
     * @param phContext 句柄
     * @return 错误码
     */
    int SMS_WrapSignInit(Pointer hService, PointerByReference phContext);

    /**
     * 批量签名每次调用
     * @param hContext 句柄
     * @param pInData 数据
     * @param pInDataLen 数据长度
     * @return 错误码
     */
    int SMS_WrapSignUpdate(Pointer hContext, Pointer pInData, UnsignedInt pInDataLen);

    /**
     * 批量签名结束
     * @param hContext 句柄
     * @param pInData 数据
     * @param pInDataLen 数据长度
     * @param pOutData  保存返回结果
     * @param pOutDataLen 返回的数据长度
     * @return 错误码
     */
    int SMS_WrapSignFinal(Pointer hContext, Pointer pInData, UnsignedInt pInDataLen, Pointer pOutData, UnsignedIntRef pOutDataLen);

    /**
     * 批量验签初始化
     * @param hService 存储服务句柄
     * @param pKeyData  密钥
     * @param pKeyDataLen 密钥数据长度
     * @param phContext 句柄
     * @return 错误码
     */
    int SMS_WrapVerifyInit(Pointer hService, Pointer pKeyData,  UnsignedInt pKeyDataLen, PointerByReference phContext);

    /**
     * 批量验签每次调用
     * @param hContext 句柄
     * @param pInData 数据
     * @param pInDataLen 数据长度
     * @return 错误码
     */
    int SMS_WrapVerifyUpdate(Pointer hContext, Pointer pInData, UnsignedInt pInDataLen);

    /**
     * 批量验签结束
     * @param hContext 句柄
     * @param pSignData  签名数据
     * @param pSignDataLen 签名数据长度
     * @return 错误码
     */
    int SMS_WrapVerifyFinal(Pointer hContext, Pointer pSignData, UnsignedInt pSignDataLen);
}
