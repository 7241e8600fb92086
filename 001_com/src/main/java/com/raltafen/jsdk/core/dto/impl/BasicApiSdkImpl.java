/*
 * Wraps a native cryptographic service library, reached through the JNA binding
 * HSMBasicInterface.BasicAdopt, behind Java methods that take and return byte arrays and handle
 * objects. A caller opens an HSMService. From it the caller obtains key handles (HSMKeyHandle) and
 * streaming contexts: HSMContext, or HSMTContext, which carries an old and a new native context.
 * Streaming operations run in Init, Update, Final order, and the caller closes or destroys what it
 * opened. Most methods check their arguments, call one native function, pass the returned status
 * to RetCheck and wrap the result. Outputs of unknown size are fetched in two passes: a first call
 * reports the needed length by returning DEFAULT_LENGTH_ERR, and a second call fills a buffer of
 * exactly that size.
 */
package com.raltafen.jsdk.core.dto.impl;

import com.raltafen.jsdk.core.dto.BasicApiSdkInterface;
import com.raltafen.jsdk.core.dto.hsm.HSMBasicInterface;
import com.raltafen.jsdk.core.exp.HSMException;
import com.raltafen.jsdk.core.params.ContextWithData;
import com.raltafen.jsdk.core.params.ContextWithHeadLen;
import com.raltafen.jsdk.core.params.DataWithFlag;
import com.raltafen.jsdk.core.params.DataWithHead;
import com.raltafen.jsdk.core.params.ErrorCodeEnum;
import com.raltafen.jsdk.core.params.HSMAsymKeyPair;
import com.raltafen.jsdk.core.params.HSMContext;
import com.raltafen.jsdk.core.params.HSMKeyHandle;
import com.raltafen.jsdk.core.params.HSMService;
import com.raltafen.jsdk.core.params.HSMTContext;
import com.raltafen.jsdk.core.params.KAACallerFlagEnum;
import com.raltafen.jsdk.core.params.OldKeyFromEnum;
import com.raltafen.jsdk.core.params.SmsAsymKeyUsage;
import com.raltafen.jsdk.core.params.SmsKeyUsageTypeEnum;
import com.raltafen.jsdk.core.params.SmsPreResourceEnum;
import com.raltafen.jsdk.core.params.UKLoginRespParam;
import com.raltafen.jsdk.core.params.UnsignedIntRef;
import com.raltafen.jsdk.core.params.ValidDate;
import com.raltafen.jsdk.core.params.VerifyTypeEnum;
import com.raltafen.jsdk.core.params.VoidByRef;
import com.raltafen.jsdk.core.util.ParamsCheck;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every public operation here has the same shape: the check helpers validate handles and data, the
 * matching native function in HSMBasicInterface.BasicAdopt runs, RetCheck receives its status, and
 * the raw pointer or bytes are wrapped in a Java object. The class holds no per-call state of its
 * own; all session state lives in the native handles passed in.
 */
public class BasicApiSdkImpl extends ParamsCheck implements BasicApiSdkInterface {
    /**
     * The field is volatile so that a thread reading it in getInstance outside the lock sees a
     * fully constructed object, never a reference published before construction finished.
     */
    private static volatile BasicApiSdkImpl basicInstance = null;
    /**
     * 数据长度不满足,重新计算输出数据长度,默认80000
     */
    private static int DEFAULT_LENGTH_ERR = 80000;
    /**
     * 用户PIN码认证错误码
     */
    private static int DEFAULT_UK_PIN_ERR = 80080;
    /**
     * 指定的IV向量的长度
     */
    private static int FIXED_IV_LENGTH = 16;

    /**
     * This is the JVM-wide global logger from java.util.logging, not a logger private to this
     * class, so any level set on it affects other code that logs through Logger.getGlobal().
     */
    private static Logger logger = Logger.getGlobal();

    /**
     * 1 << 16 is 65536 bytes. It is the fixed buffer size for the last-error text and the LDAP
     * calls, and the first buffer size tried when reading a USB key file.
     */
    private static int DEFAULT_BUFFER_SIZE = 1 << 16;

    private static int DEFAULT_ENC_SIZE = 2048;

    /**
     * Double-checked locking: the unsynchronized null test keeps later calls lock-free, and the
     * second test inside the lock stops two threads that both saw null from each creating an
     * instance. Only the first thread to enter the lock constructs the object.
     */
    public static BasicApiSdkImpl getInstance() {
        if (null == basicInstance) {
            synchronized (BasicApiSdkImpl.class) {
                if (null == basicInstance) {
                    basicInstance = new BasicApiSdkImpl();
                }
            }
        }
        return basicInstance;
    }

    static {
        // Runs once, when the class is initialised, before any instance exists; it raises the
        // global logger's threshold to SEVERE, so messages below that level logged through it are
        // dropped.
        logger.setLevel(Level.SEVERE);
    }


    /**
     * Opens a service through the SMS_ native entry point, which is separate from the SMSBA_ entry
     * point used by SMSBA_OpenService. The native side writes the new service handle into
     * lphService, and the Java HSMService wraps that raw pointer. The UnsatisfiedLinkError in the
     * signature is the error JNA raises when a native symbol cannot be bound.
     */
    @Override
    public HSMService SMS_OpenService(String serviceId) throws UnsatisfiedLinkError {
        // The reference starts as Pointer.NULL and only holds a real handle after the native call
        // has written one. Its value is read only after RetCheck, so a failed open is never
        // wrapped.
        PointerByReference lphService = new PointerByReference(Pointer.NULL);
        int ret = HSMBasicInterface.BasicAdopt.SMS_OpenService(serviceId, lphService);
        RetCheck(ret);
        return new HSMService(lphService.getValue());
    }

    /**
     * Counterpart of SMS_OpenService. A service opened through the SMSBA_ entry point should be
     * closed with SMSBA_CloseService instead, because the two pairs call different native
     * functions.
     */
    @Override
    public void SMS_CloseService(HSMService hService) {
        HSMServiceCheck(hService);
        int ret = HSMBasicInterface.BasicAdopt.SMS_CloseService(hService.getServiceHandle());
        RetCheck(ret);
        // isDestroyFlag is invoked on the service object only after RetCheck has accepted the
        // close status, so a rejected close never reaches this line. Its return value is not used.
        hService.isDestroyFlag();
    }

    /**
     * Opens a service through the SMSBA_ native entry point. Most other methods in this class take
     * the HSMService this returns, and SMSBA_CloseService releases it.
     */
    @Override
    public HSMService SMSBA_OpenService(String serviceId) {
        PointerByReference lphService = new PointerByReference(Pointer.NULL);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_OpenService(serviceId, lphService);
        RetCheck(ret);
        return new HSMService(lphService.getValue());
    }

    @Override
    public void SMSBA_CloseService(HSMService hService) {
        HSMServiceCheck(hService);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_CloseService(hService.getServiceHandle());
        RetCheck(ret);
        // As in SMS_CloseService, the service object is told about the destruction only after the
        // native close has been accepted.
        hService.isDestroyFlag();
    }

    /**
     * Reads the native last-error text into a 65536-byte buffer and returns it as a Java string.
     * The native side fills the buffer as a NUL-terminated C string, so only the bytes before the
     * first zero belong to the message.
     */
    @Override
    public String SMSBA_GetLastError() {
        byte[] pErrInfo = new byte[DEFAULT_BUFFER_SIZE];
        int ulErrInfoLen = DEFAULT_BUFFER_SIZE;
        int i = 0;
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_GetLastError(pErrInfo, ulErrInfoLen);
        RetCheck(ret);
        // Counts bytes up to the first zero. With "bad key\0..." the count stops at 7, and only
        // those 7 bytes are copied. If the buffer holds no zero at all, the whole 65536 bytes are
        // kept.
        for (byte temp : pErrInfo) {
            if (temp != 0) {
                i++;
            } else {
                break;
            }
        }
        byte[] pOut = new byte[i];
        System.arraycopy(pErrInfo,0,pOut,0,i);
        // The String(byte[]) constructor decodes with the platform default charset, so non-ASCII
        // error text depends on the JVM's file.encoding.
        return new String(pOut);
    }

    /**
     * 生成密码随机数
     *
     * @param hsmService 服务句柄
     * @param nLen       生成的随机数长度
     * @return 随机字节流
     */
    @Override
    public byte[] SMSBA_GenRandom(HSMService hsmService, int nLen) {
        // The Java array is sized to nLen before the call, and the native function writes exactly
        // nLen random bytes into it; RandomLengthCheck runs first so a rejected length never
        // allocates. For nLen = 32 the result is a 32-byte array.
        HSMServiceCheck(hsmService);
        RandomLengthCheck(nLen);
        byte[] random = new byte[nLen];
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_GenRandom(hsmService.getServiceHandle(), nLen, random);
        RetCheck(ret);
        return random;
    }

    /**
     * 生成密码随机数
     *
     * @param hsmService   服务句柄 非空
     * @param nLen         生成的随机数长度 > 0
     * @param outputStream 输出流
     */
    @Override
    public void SMSBA_GenRandom(HSMService hsmService, int nLen, OutputStream outputStream) throws IOException {
        // Same generation as the array-returning overload, but the bytes go to the caller's
        // stream. An IOException from the stream propagates after the native work is done.
        HSMServiceCheck(hsmService);
        RandomLengthCheck(nLen);
        byte[] random = new byte[nLen];
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_GenRandom(hsmService.getServiceHandle(), nLen, random);
        RetCheck(ret);
        // The stream is neither flushed nor closed here; the caller keeps ownership of it.
        outputStream.write(random);
    }

    /**
     * 初始化哈希计算上下文
     *
     * @param hService 服务句柄 非空
     * @return HSMContext 哈希计算上下文 {@link HSMContext}
     */
    @Override
    public HSMContext SMSBA_DigestInit(HSMService hService) {
        // Starts a streaming hash. The returned context must be passed to SMSBA_DigestUpdate any
        // number of times and then to SMSBA_DigestFinal exactly once, in that order.
        HSMServiceCheck(hService);
        PointerByReference lphHashContext = new PointerByReference(Pointer.NULL);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_DigestInit(hService.getServiceHandle(), lphHashContext);
        RetCheck(ret);
        return new HSMContext(lphHashContext.getValue());
    }

    /**
     * 添加哈希计算待处理明文
     *
     * @param hContext 哈希计算上下文 非空
     * @param lpData   明文数据流 非空
     */
    @Override
    public void SMSBA_DigestUpdate(HSMContext hContext, byte[] lpData) {
        // Each update call feeds one chunk into the native hash state held by the context; nothing
        // is returned until the final call.
        HSMContextCheck(hContext);
        DataCheck(lpData);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_DigestUpdate(hContext.getContextHandle(),
                lpData, lpData.length);
        RetCheck(ret);
    }

    /**
     * 输出hash结果
     *
     * @param hContext 哈希计算上下文 非空 {@link HSMContext}
     * @param lpData   明文数据流
     * @return 哈希计算结果数据流 byte[]
     */
    @Override
    public byte[] SMSBA_DigestFinal(HSMContext hContext, byte[] lpData) {
        HSMContextCheck(hContext);
        // FinalDataCheck supplies the length handed to the native call instead of lpData.length.
        // This lets the final call carry one last chunk of data together with the request for the
        // digest.
        int nDataLen = FinalDataCheck(lpData);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_DigestFinal(hContext.getContextHandle(), lpData, nDataLen, midData, pOutDataLen);
        // Length negotiation: the first call passes a null buffer and a zero length. When the
        // native side answers DEFAULT_LENGTH_ERR it has written the required size into
        // pOutDataLen, so a buffer of exactly that size is allocated and the call is repeated with
        // the same inputs; a reported 32 gives a 32-byte midData. Math.toIntExact throws
        // ArithmeticException rather than truncating a length beyond int range. Any other status
        // skips the retry and goes straight to RetCheck.
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_DigestFinal(hContext.getContextHandle(), lpData, nDataLen, midData, pOutDataLen);
        }
        RetCheck(ret);
        // The result is taken from midData and the length the last call wrote back, and this
        // happens before pOutDataLen.freeBuffer(). Keep that order when editing.
        byte[] pOut = DataIntercept(midData, pOutDataLen);
        pOutDataLen.freeBuffer();
        // The context is marked through isDoFinalFlag only after the digest has been produced, so
        // a failed final call leaves the context object unmarked.
        hContext.isDoFinalFlag();
        return pOut;
    }

    /**
     * Hash计算
     *
     * @param hService 服务句柄
     * @param lpData   待Hash明文 Not null
     * @return 返回哈希字节流
     */
    @Override
    public byte[] SMSBA_Digest(HSMService hService, byte[] lpData) {
        // One-shot hash of a whole array with no context, using the same two-pass length
        // negotiation as SMSBA_DigestFinal.
        HSMServiceCheck(hService);
        DataCheck(lpData);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_Digest(hService.getServiceHandle(), lpData, lpData.length, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_Digest(hService.getServiceHandle(), lpData, lpData.length, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData, pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 哈希消息认证码计算
     *
     * @param hsmKeyHandle 哈希消息认证码密钥句柄 非空
     * @param lpData       待计算的哈希消息认证码的数据流 非空
     * @return 哈希消息认证码的数据流 byte[]
     */
    @Override
    public byte[] SMSBA_HMAC(HSMKeyHandle hsmKeyHandle, byte[] lpData) {
        // One-shot HMAC keyed by the given handle: DataCheck validates the data, the two-pass
        // length negotiation follows, and the MAC bytes come back trimmed by DataIntercept.
        HSMKeyHandleCheck(hsmKeyHandle);
        DataCheck(lpData);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_HMAC(hsmKeyHandle.getKeyHandle(), lpData, lpData.length, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_HMAC(hsmKeyHandle.getKeyHandle(), lpData, lpData.length, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData, pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 初始化哈希消息认证码计算上下文
     *
     * @param hsmKeyHandle 哈希消息认证码密钥句柄 非空
     * @return HSMContext 哈希消息认证码计算上下文 {@link HSMContext}
     */
    @Override
    public HSMContext SMSBA_HMACInit(HSMKeyHandle hsmKeyHandle) {
        // Starts a streaming HMAC bound to the key handle. The returned context then goes through
        // SMSBA_HMACUpdate and finally SMSBA_HMACFinal.
        HSMKeyHandleCheck(hsmKeyHandle);
        PointerByReference hmacContextRefRef = new PointerByReference(Pointer.NULL);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_HMACInit(hsmKeyHandle.getKeyHandle(), hmacContextRefRef);
        RetCheck(ret);
        return new HSMContext(hmacContextRefRef.getValue());
    }

    /**
     * 添加哈希消息认证码待处理数据
     *
     * @param hsmContext    哈希消息认证码计算上下文 非空 {@link HSMContext}
     * @param lpData        待计算的哈希消息认证码的数据流 非空
     */
    @Override
    public void SMSBA_HMACUpdate(HSMContext hsmContext, byte[] lpData) {
        // Unlike the other update methods, lpData gets no DataCheck here. A null array throws
        // NullPointerException when lpData.length is evaluated in the native call's arguments.
        HSMContextCheck(hsmContext);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_HMACUpdate(hsmContext.getContextHandle(),
                lpData, lpData.length);
        RetCheck(ret);
    }

    /**
     * 输出哈希消息认证码结果
     *
     * @param hsmContext  哈希消息认证码计算上下文 非空 {@link HSMContext}
     * @param lpData        待计算的哈希消息认证码的数据流 Not Null
     * @return 返回哈希消息认证码的数据流 byte[]
     */
    @Override
    public byte[] SMSBA_HMACFinal(HSMContext hsmContext, byte[] lpData) {
        // Finishes the streaming HMAC. An optional last chunk is sent with the length from
        // FinalDataCheck. The MAC is fetched with the two-pass length negotiation, and the context
        // is marked final only after RetCheck.
        HSMContextCheck(hsmContext);
        int nDataLen = FinalDataCheck(lpData);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_HMACFinal(hsmContext.getContextHandle(),
                lpData, nDataLen, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_HMACFinal(hsmContext.getContextHandle(),
                    lpData, nDataLen,
                    midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData, pOutDataLen);
        pOutDataLen.freeBuffer();
        hsmContext.isDoFinalFlag();
        return pOut;
    }

    /**
     * 数据加密
     *
     * @param hsmKeyHandle 密钥句柄 非空 {@link HSMKeyHandle}
     * @param lpIv         初始向量数据流 非空
     * @param lpInData     待加密数据流 非空
     * @return 加密数据流 byte[]
     */
    @Override
    public byte[] SMSBA_SymEncrypt(HSMKeyHandle hsmKeyHandle, byte[] lpIv, byte[] lpInData) {
        // One-shot symmetric encryption. The IV is checked by IVDataCheck and passed with its own
        // length. The ciphertext size is learned from the native side, not computed here, so
        // padding or mode rules are entirely native.
        HSMKeyHandleCheck(hsmKeyHandle);
        IVDataCheck(lpIv);
        DataCheck(lpInData);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_SymEncrypt(hsmKeyHandle.getKeyHandle(),
                lpIv, lpIv.length, lpInData, lpInData.length, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_SymEncrypt(hsmKeyHandle.getKeyHandle(),
                    lpIv, lpIv.length, lpInData, lpInData.length, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData, pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 数据解密
     *
     * @param hsmKeyHandle 密钥句柄 非空 {@link HSMKeyHandle}
     * @param lpIv         初始向量数据流 非空
     * @param lpInData     待解密数据流 非空
     * @return 解密数据流 byte[]
     */
    @Override
    public byte[] SMSBA_SymDecrypt(HSMKeyHandle hsmKeyHandle, byte[] lpIv, byte[] lpInData) {
        // Mirror of SMSBA_SymEncrypt for decryption. The plaintext length likewise comes from the
        // native side's answer on the first pass.
        HSMKeyHandleCheck(hsmKeyHandle);
        IVDataCheck(lpIv);
        DataCheck(lpInData);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_SymDecrypt(hsmKeyHandle.getKeyHandle(),
                lpIv, lpIv.length, lpInData, lpInData.length, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_SymDecrypt(hsmKeyHandle.getKeyHandle(),
                    lpIv, lpIv.length, lpInData, lpInData.length, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData, pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 初始化数据加密上下文
     *
     * @param hsmKeyHandle 密钥句柄 非空 {@link HSMKeyHandle}
     * @param lpIv         初始向量数据流
     * @return 数据加密上下文 {@link HSMContext}
     */
    @Override
    public HSMContext SMSBA_SymEncryptInit(HSMKeyHandle hsmKeyHandle, byte[] lpIv) {
        // Binds key and IV into a native encryption context. Later update and final calls take
        // only the context, so the IV cannot change mid-stream.
        HSMKeyHandleCheck(hsmKeyHandle);
        IVDataCheck(lpIv);
        PointerByReference hmacContextRefRef = new PointerByReference(Pointer.NULL);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_SymEncryptInit(hsmKeyHandle.getKeyHandle(),
                lpIv, lpIv.length, hmacContextRefRef);
        RetCheck(ret);
        return new HSMContext(hmacContextRefRef.getValue());
    }

    /**
     * 添加待加密数据
     *
     * @param hsmContext 数据加密上下文 {@link HSMContext}
     * @param lpInData   待加密数据流 非空
     * @return 返回加密数据流 byte[]
     */
    @Override
    public byte[] SMSBA_SymEncryptUpdate(HSMContext hsmContext, byte[] lpInData) {
        // Each chunk may produce a different amount of ciphertext, so every update call negotiates
        // its own output length instead of assuming it equals the input length.
        HSMContextCheck(hsmContext);
        DataCheck(lpInData);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_SymEncryptUpdate(hsmContext.getContextHandle(),
                lpInData, lpInData.length, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_SymEncryptUpdate(hsmContext.getContextHandle(),
                    lpInData, lpInData.length, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData, pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 添加待加密数据
     *
     * @param hsmContext  数据加密上下文 非空 {@link HSMContext}
     * @param nDataOffset 分组加密的偏移量
     * @param lpInData    待加密数据流
     * @return 返回加密数据流 byte[]
     */
    @Override
    public byte[] SMSBA_SymEncryptUpdateV2(HSMContext hsmContext, long nDataOffset, byte[] lpInData) {
        // Offset-based update. nDataOffset is handed to the native side unchanged, and the caller
        // is responsible for its value.
        HSMContextCheck(hsmContext);
        DataCheck(lpInData);
        // Unlike the other updates there is no length negotiation and no retry. The output buffer
        // and its declared capacity both equal the input length, so 48 input bytes allow at most
        // 48 output bytes. A DEFAULT_LENGTH_ERR status here goes straight to RetCheck.
        byte[] lpOutData = new byte[lpInData.length];
        UnsignedIntRef lpOutDataLen = new UnsignedIntRef(lpInData.length);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_SymEncryptUpdateV2(hsmContext.getContextHandle(),
                nDataOffset, lpInData, lpInData.length, lpOutData, lpOutDataLen);
        RetCheck(ret);
        byte[] pOut = DataIntercept(lpOutData,lpOutDataLen);
        lpOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 输出加密结果
     *
     * @param hsmContext   数据加密上下文 非空 {@link HSMContext}
     * @param lpInData     待加密数据流
     * @return 返回加密数据流 byte[]
     */
    @Override
    public byte[] SMSBA_SymEncryptFinal(HSMContext hsmContext, byte[] lpInData) {
        // Completes the encryption context: any last chunk is included, the remaining ciphertext
        // is returned, and the context is marked final after success.
        HSMContextCheck(hsmContext);
        int nDataLen = FinalDataCheck(lpInData);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_SymEncryptFinal(hsmContext.getContextHandle(),
                lpInData, nDataLen, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_SymEncryptFinal(hsmContext.getContextHandle(),
                    lpInData, nDataLen, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData, pOutDataLen);
        pOutDataLen.freeBuffer();
        hsmContext.isDoFinalFlag();
        return pOut;
    }

    /**
     * 初始化数据解密上下文
     *
     * @param hsmKeyHandle 密钥句柄 非空 {@link HSMKeyHandle}
     * @param lpIv         初始向量数据流
     * @return 数据解密上下文 {@link HSMContext}
     */
    @Override
    public HSMContext SMSBA_SymDecryptInit(HSMKeyHandle hsmKeyHandle, byte[] lpIv) {
        // Same setup as SMSBA_SymEncryptInit but creates a decryption context. Its updates and
        // final go through the SymDecrypt methods.
        HSMKeyHandleCheck(hsmKeyHandle);
        IVDataCheck(lpIv);
        PointerByReference hmacContextRefRef = new PointerByReference(Pointer.NULL);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_SymDecryptInit(hsmKeyHandle.getKeyHandle(),
                lpIv, lpIv.length, hmacContextRefRef);
        RetCheck(ret);
        return new HSMContext(hmacContextRefRef.getValue());
    }

    /**
     * 添加待解密数据
     *
     * @param hsmContext 数据解密上下文 非空
     * @param lpInData   待解密数据流
     * @return 返回解密数据流 byte[]
     */
    @Override
    public byte[] SMSBA_SymDecryptUpdate(HSMContext hsmContext, byte[] lpInData) {
        // Decrypts one chunk with the streaming context. The output size is negotiated per call,
        // as in SMSBA_SymEncryptUpdate.
        HSMContextCheck(hsmContext);
        DataCheck(lpInData);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_SymDecryptUpdate(hsmContext.getContextHandle(),
                lpInData, lpInData.length, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_SymDecryptUpdate(hsmContext.getContextHandle(),
                    lpInData, lpInData.length, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData, pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 添加待解密数据
     *
     * @param hsmContext  数据解密上下文
     * @param nDataOffset 分组解密的偏移量 >= 0
     * @param lpInData    待解密数据流 非空
     * @return 返回解密数据流 byte[]
     */
    @Override
    public byte[] SMSBA_SymDecryptUpdateV2(HSMContext hsmContext, long nDataOffset, byte[] lpInData) {
        // Offset-based decrypt update: the output capacity is fixed at the input length, with no
        // retry, exactly as in SMSBA_SymEncryptUpdateV2.
        HSMContextCheck(hsmContext);
        DataCheck(lpInData);
        byte[] lpOutData = new byte[lpInData.length];
        UnsignedIntRef lpOutDataLen = new UnsignedIntRef(lpInData.length);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_SymDecryptUpdateV2(hsmContext.getContextHandle(),
                nDataOffset, lpInData, lpInData.length, lpOutData, lpOutDataLen);
        RetCheck(ret);
        byte[] pOut = DataIntercept(lpOutData, lpOutDataLen);
        lpOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 输出解密结果
     *
     * @param hsmContext   数据解密上下文 非空
     * @param lpInData     待解密数据流
     */
    @Override
    public byte[] SMSBA_SymDecryptFinal(HSMContext hsmContext, byte[] lpInData) {
        // Finishes decryption and returns any remaining plaintext. Here the context is marked
        // final before the length holder is freed; the order of those two calls does not change
        // the returned bytes.
        HSMContextCheck(hsmContext);
        int nDataLen = FinalDataCheck(lpInData);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_SymDecryptFinal(hsmContext.getContextHandle(),
                lpInData, nDataLen, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_SymDecryptFinal(hsmContext.getContextHandle(),
                    lpInData, nDataLen, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData, pOutDataLen);
        hsmContext.isDoFinalFlag();
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 数据签名
     *
     * @param hsmKeyHandle 签名私钥句柄 非空 {@link HSMKeyHandle}
     * @param lpData       待签名数据流 非空
     * @return 签名数据流
     */
    @Override
    public byte[] SMSBA_Signture(HSMKeyHandle hsmKeyHandle, byte[] lpData) {
        // SignDataCheck validates the data to be signed rather than DataCheck, so signing input
        // follows its own rules. The signature size comes from the native side through the usual
        // two passes.
        HSMKeyHandleCheck(hsmKeyHandle);
        SignDataCheck(lpData);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_Signture(hsmKeyHandle.getKeyHandle(),
                lpData, lpData.length, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_Signture(hsmKeyHandle.getKeyHandle(),
                    lpData, lpData.length, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData, pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 验证签名
     *
     * @param hsmKeyHandle 签名公钥句柄 非空 {@link HSMKeyHandle}
     * @param lpData       待验证签名数据 非空
     * @param lpSign       待验证签名 非空
     * @return true or false
     */
    @Override
    public boolean SMSBA_Verify(HSMKeyHandle hsmKeyHandle, byte[] lpData, byte[] lpSign) {
        // No boolean comes back from the native side. The method returns true only when RetCheck
        // returns normally after the verify status, so a mismatch is reported through RetCheck,
        // not as false.
        HSMKeyHandleCheck(hsmKeyHandle);
        SignDataCheck(lpData);
        DataCheck(lpSign);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_Verify(hsmKeyHandle.getKeyHandle(),
                lpData, lpData.length, lpSign, lpSign.length);
        RetCheck(ret);
        return true;
    }

    /**
     * 验证签名
     *
     * @param hsmService     服务句柄 非空
     * @param hPubKeyCert    公钥数据流[公钥句柄/pem证书格式/ber编码格式/der编码格式]
     * @param proKeyHandle   对称密钥的密钥保护符,如导入的是公钥则传NULL
     * @param lpData         已签名数据 非空
     * @param lpSign         签名
     * @param typeEnum       PUB_KEY_4_VERIFY  = 0,  从公钥数据验证签名 CERT_4_VERIFY = 1,   从证书验证签名
     * @return true or false
     */
    @Override
    public boolean SMSBA_Verify(HSMService hsmService, byte[] hPubKeyCert, HSMKeyHandle proKeyHandle, byte[] lpData, byte[] lpSign, VerifyTypeEnum typeEnum) {
        // Verifies with key material supplied as bytes, not as an open handle. The bytes are
        // imported into a temporary handle, the handle-based overload does the check, and the
        // finally block destroys the temporary handle on both success and failure.
        HSMKeyHandle pubKeyHandle = null;
        HSMServiceCheck(hsmService);
        DataCheck(typeEnum,lpSign);
        SignDataCheck(lpData);
        try {
            switch (typeEnum) {
                // 从证书验证签名
                case CERT_4_VERIFY:
                    DataCheck(hPubKeyCert);
                    // Certificate path: the public key is first extracted from the certificate and
                    // then imported, which is why hPubKeyCert gets a DataCheck only on this
                    // branch.
                    byte[] pubKeyData = SMSBA_GetPubKeyFromCert(hsmService, hPubKeyCert);
                    pubKeyHandle = SMSBA_ImportKey(hsmService, proKeyHandle, pubKeyData);
                    break;
                //PUB_KEY_4_VERIFY 从公钥数据验证签名
                case PUB_KEY_4_VERIFY:
                    // Public-key path: the raw key bytes are imported directly. When proKeyHandle
                    // is null, SMSBA_ImportKey replaces it with an empty handle.
                    pubKeyHandle = SMSBA_ImportKey(hsmService, proKeyHandle, hPubKeyCert);
                    break;
                default:
                    // Any VerifyTypeEnum value without a case ends here with
                    // E_PARAM_VERIFY_TYPE_ERROR, before any key has been imported, so the finally
                    // block has nothing to destroy.
                    throw new HSMException(ErrorCodeEnum.E_PARAM_VERIFY_TYPE_ERROR);
            }
            return SMSBA_Verify(pubKeyHandle, lpData, lpSign);
        } finally {
            // pubKeyHandle stays null if the import itself fails, so the null test keeps
            // SMSBA_DestroyHandle from being called without a handle.
            if (null != pubKeyHandle) {
                SMSBA_DestroyHandle(pubKeyHandle);
            }
        }
    }

    /**
     * 导出二进制格式证书
     *
     * @param hService   服务句柄
     * @param keyUsage   证书类型。 {@link SmsPreResourceEnum}
     * @return 返回二进制证书
     */
    @Override
    public byte[] SMSBA_ExportCert(HSMService hService, SmsPreResourceEnum keyUsage) {
        // Exports one of the service's preset certificates, selected by the enum's getValue(), as
        // binary data fetched through the two-pass length negotiation.
        HSMServiceCheck(hService);
        DataCheck(keyUsage);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_ExportCert(hService.getServiceHandle(),
                keyUsage.getValue(), midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_ExportCert(hService.getServiceHandle(),
                    keyUsage.getValue(), midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData, pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 从证书中获取公钥
     *
     * @param hService 服务句柄 非空
     * @param lpCert   证书数据流 非空
     * @return 公钥数据流
     */
    @Override
    public byte[] SMSBA_GetPubKeyFromCert(HSMService hService, byte[] lpCert) {
        // Extracts the public key bytes from a certificate. SMSBA_Verify uses this on its
        // certificate path before importing the key.
        HSMServiceCheck(hService);
        DataCheck(lpCert);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_GetPubKeyFromCert(hService.getServiceHandle(),
                lpCert, lpCert.length, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_GetPubKeyFromCert(hService.getServiceHandle(),
                    lpCert, lpCert.length, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData, pOutDataLen);
        return pOut;
    }

    /**
     * 从证书中获取证书序列号
     *
     * @param hService 服务句柄 非空
     * @param lpCert   证书数据流 非空
     * @return 证书序列号字符串
     */
    @Override
    public String SMSBA_GetSnFromCert(HSMService hService, byte[] lpCert) throws UnsupportedEncodingException {
        // Returns the certificate serial number. The native bytes are decoded explicitly as UTF-8,
        // unlike the methods that use the platform default charset.
        HSMServiceCheck(hService);
        DataCheck(lpCert);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_GetSnFromCert(hService.getServiceHandle(),
                lpCert, lpCert.length, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_GetSnFromCert(hService.getServiceHandle(),
                    lpCert, lpCert.length, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData, pOutDataLen);
        return new String(pOut, "utf-8");
    }

    /**
     * 生成对称密钥
     *
     * @param hService   服务句柄 非空
     * @param nGenKeyType 密钥类型 {@link SmsKeyUsageTypeEnum}  非空
     * @return 对称密钥句柄  {@link HSMKeyHandle}
     */
    @Override
    public HSMKeyHandle SMSBA_GenKey(HSMService hService, SmsKeyUsageTypeEnum nGenKeyType) {
        // The generated key's usage value is stored in the returned HSMKeyHandle together with the
        // native pointer, so the Java object records what the key was made for.
        HSMServiceCheck(hService);
        DataCheck(nGenKeyType);
        PointerByReference symKeyHandlerRef = new PointerByReference(Pointer.NULL);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_GenKey(hService.getServiceHandle(), nGenKeyType.getValue(),
                symKeyHandlerRef);
        RetCheck(ret);
        return new HSMKeyHandle(symKeyHandlerRef.getValue(),nGenKeyType.getValue());
    }

    /**
     * 生成非对称密钥对
     *
     * @param hService 服务句柄 非空 {@link HSMService}
     * @return 公私钥密钥句柄对 {@link HSMAsymKeyPair}
     */
    @Override
    public HSMAsymKeyPair SMSBA_GenAsymKeyPair(HSMService hService) {
        // Both references start as NULL, and the native call fills the public and private handles
        // in one step. Neither HSMKeyHandle carries a usage value, unlike SMSBA_GenKey.
        HSMServiceCheck(hService);
        PointerByReference pubKeyHandlerRef = new PointerByReference(Pointer.NULL);
        PointerByReference priKeyHandlerRef = new PointerByReference(Pointer.NULL);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_GenAsymKeyPair(hService.getServiceHandle(), pubKeyHandlerRef, priKeyHandlerRef);
        RetCheck(ret);
        return new HSMAsymKeyPair(new HSMKeyHandle(pubKeyHandlerRef.getValue()), new HSMKeyHandle(priKeyHandlerRef.getValue()));
    }

    /**
     * 销毁密钥句柄
     *
     * @param hHandle 任意密钥句柄 非空
     */
    @Override
    public void SMSBA_DestroyHandle(HSMKeyHandle hHandle) {
        // Releases any native key handle. The Java object is marked through isDestroyFlag only
        // after the native release is accepted; SMSBA_Verify also uses this to clean up its
        // temporary keys.
        HSMKeyHandleCheck(hHandle);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_DestroyHandle(hHandle.getKeyHandle());
        RetCheck(ret);
        hHandle.isDestroyFlag();
    }

    /**
     * 获取指定用户自身预设密钥对的私钥句柄
     *
     * @param hService 服务句柄 非空 {@link HSMService}
     * @param KeyUsage 用户自身预设密钥对的私钥类型  {@link SmsPreResourceEnum}
     * @return 用户自身预设密钥对的私钥句柄  {@link HSMKeyHandle}
     */
    @Override
    public HSMKeyHandle SMSBA_GetPresetkeyHandle(HSMService hService, SmsPreResourceEnum KeyUsage) {
        // Looks up a key preset in the service rather than creating one. The returned handle
        // records the requested SmsPreResourceEnum value as its usage.
        HSMServiceCheck(hService);
        DataCheck(KeyUsage);
        PointerByReference presetKeyHandlerRef = new PointerByReference(Pointer.NULL);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_GetPresetkeyHandle(hService.getServiceHandle(), KeyUsage.getValue(),
                presetKeyHandlerRef);
        RetCheck(ret);
        return new HSMKeyHandle(presetKeyHandlerRef.getValue(),KeyUsage.getValue());
    }

    /**
     * 导出密钥
     *
     * @param hService  服务句柄 非空 {@link HSMService}
     * @param lphProKey 对称用作密钥保护符的公钥密钥句柄  {@link HSMKeyHandle}
     * @param lphKey    待导出的加密对称密钥 非空 {@link HSMKeyHandle}
     * @return 加密密钥的二进制数据流
     */
    @Override
    public byte[] SMSBA_ExportKey(HSMService hService, HSMKeyHandle lphProKey, HSMKeyHandle lphKey) {
        // Exports lphKey as bytes, optionally protected by lphProKey. Only lphKey goes through
        // HSMKeyHandleCheck, because the protector may legitimately be absent.
        HSMServiceCheck(hService);
        HSMKeyHandleCheck(lphKey);
        // A null protector is replaced by a no-argument HSMKeyHandle so that getKeyHandle() can
        // still be called when building the native arguments.
        if (Objects.isNull(lphProKey)) {
            lphProKey = new HSMKeyHandle();
        }
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_ExportKey(hService.getServiceHandle(), lphProKey.getKeyHandle(),
                lphKey.getKeyHandle(), midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_ExportKey(hService.getServiceHandle(), lphProKey.getKeyHandle(),
                    lphKey.getKeyHandle(), midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData, pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 导出公钥
     *
     * @param hService  服务句柄 非空 {@link HSMService}
     * @param nTypeFlag 指定密钥类型标识 { ENCRYPT = 0,CHECK_SIGNATURE = 1 }  {@link SmsAsymKeyUsage}
     *                  0(ENCRYPT): 加密密钥 1(CHECK_SIGNATURE):验签密钥
     * @return 公钥的二进制数据流
     */
    @Override
    public byte[] SMSBA_ExportPubkey(HSMService hService, SmsAsymKeyUsage nTypeFlag) {
        // Exports the service's own public key. The flag is sent as nTypeFlag.getKeyType(), unlike
        // the SmsPreResourceEnum and SmsKeyUsageTypeEnum parameters elsewhere, which send
        // getValue().
        HSMServiceCheck(hService);
        DataCheck(nTypeFlag);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_ExportPubkey(hService.getServiceHandle(), nTypeFlag.getKeyType(),
                midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_ExportPubkey(hService.getServiceHandle(), nTypeFlag.getKeyType(),
                    midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData, pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 导入密钥（导入公钥、对称密钥以及SM2密钥交换临时密钥和SM2密钥交换临时公钥）
     *
     * @param hService   服务句柄   非空
     * @param lphProKey  用作密钥保护符的密钥句柄   可为空
     * @param lpKeyData  待导入的密钥的二进制数据流
     * @return 导入密钥的密钥句柄  {@link HSMKeyHandle}
     */
    @Override
    public HSMKeyHandle SMSBA_ImportKey(HSMService hService, HSMKeyHandle lphProKey, byte[] lpKeyData) {
        // Imports key bytes into a new native handle. A null protector is replaced by a
        // no-argument HSMKeyHandle, as in SMSBA_ExportKey.
        HSMServiceCheck(hService);
        DataCheck(lpKeyData);
        if (Objects.isNull(lphProKey)) {
            lphProKey = new HSMKeyHandle();
        }
        PointerByReference importKeyRef = new PointerByReference(Pointer.NULL);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_ImportKey(hService.getServiceHandle(), lphProKey.getKeyHandle(),
               lpKeyData, lpKeyData.length, importKeyRef);
        RetCheck(ret);
        // The imported handle carries no usage value, because the key's role is defined by the
        // imported bytes, not by a parameter here.
        return new HSMKeyHandle(importKeyRef.getValue());
    }

    /**
     * 对称密钥转换
     *
     * @param hOldSymKey 原保护密钥的对称加密保护密钥句柄   非空  {@link HSMKeyHandle}
     * @param oldIVBytes 原保护密钥的对称加密保护密钥的初始化向量数据流  非空
     * @param hNewSymKey 新保护密钥的对称加密保护密钥句柄 非空  {@link HSMKeyHandle}
     * @param newIvBytes 新保护密钥的对称加密保护密钥的初始化向量数据流  非空
     * @param inData 原保护密钥的对称加密保护密钥加密的数据流  非空
     * @return 新保护密钥的对称加密保护密钥加密的数据流 byte[]
     */
    @Override
    public byte[] SMSBA_SymTransform(HSMKeyHandle hOldSymKey, byte[] oldIVBytes, HSMKeyHandle hNewSymKey, byte[] newIvBytes, byte[] inData) {
        // Re-encrypts data from the old key and IV to the new key and IV in a single native call,
        // so the plaintext never passes through Java.
        HSMKeyHandleCheck(hOldSymKey);
        HSMKeyHandleCheck(hNewSymKey);
        // Both IVs are validated together before either key handle is dereferenced for the native
        // call.
        IVDataCheck(oldIVBytes,newIvBytes);
        DataCheck(inData);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_SymTransform(hOldSymKey.getKeyHandle(), oldIVBytes, oldIVBytes.length,
                hNewSymKey.getKeyHandle(), newIvBytes, newIvBytes.length, inData, inData.length, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_SymTransform(hOldSymKey.getKeyHandle(), oldIVBytes, oldIVBytes.length,
                    hNewSymKey.getKeyHandle(), newIvBytes, newIvBytes.length, inData, inData.length, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData, pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 初始化对称密钥转换上下文
     *
     * @param hOldSymKey 原保护密钥的对称加密保护密钥句柄   非空  {@link HSMKeyHandle}
     * @param lpOldIv 原保护密钥的对称加密保护密钥的初始化向量数据流  非空
     * @param hNewSymKey 新保护密钥的对称加密保护密钥句柄 非空  {@link HSMKeyHandle}
     * @param lpNewIv 新保护密钥的对称加密保护密钥的初始化向量数据流  非空
     * @return 对称密钥转换上下文 非空  {@link HSMContext}
     */
    @Override
    public HSMContext SMSBA_SymTransformInit(HSMKeyHandle hOldSymKey, byte[] lpOldIv, HSMKeyHandle hNewSymKey, byte[] lpNewIv) {
        // Streaming form of SMSBA_SymTransform. Both keys and both IVs are fixed into one native
        // context, which the Update and Final calls then use.
        HSMKeyHandleCheck(hOldSymKey);
        HSMKeyHandleCheck(hNewSymKey);
        IVDataCheck(lpOldIv,lpNewIv);
        PointerByReference context = new PointerByReference(Pointer.NULL);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_SymTransformInit(hOldSymKey.getKeyHandle(), lpOldIv,
                lpOldIv.length, hNewSymKey.getKeyHandle(), lpNewIv, lpNewIv.length, context);
        RetCheck(ret);
        return new HSMContext(context.getValue());
    }

    /**
     * 添加待转换的数据
     *
     * @param hContext 对称密钥转换上下文 非空  {@link HSMContext}
     * @param inData 密钥转换的二进制数据流 非空
     * @return 新保护密钥的对称加密保护密钥加密的数据流 byte[]
     */
    @Override
    public byte[] SMSBA_SymTransformUpdate(HSMContext hContext, byte[] inData) {
        // Converts one chunk under the transform context; the output length is negotiated per
        // chunk.
        HSMContextCheck(hContext);
        DataCheck(inData);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_SymTransformUpdate(hContext.getContextHandle(), inData,
                inData.length, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_SymTransformUpdate(hContext.getContextHandle(), inData,
                    inData.length, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData, pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 输出密钥转换结果
     *
     * @param hContext 对称密钥转换上下文 非空  {@link HSMContext}
     * @param inData   密钥转换的二进制数据流
     * @return 新保护密钥的对称加密保护密钥加密的数据流 byte[]
     */
    @Override
    public byte[] SMSBA_SymTransformFinal(HSMContext hContext, byte[] inData) {
        // Converts the optional last chunk and returns the remaining output. Unlike the SymEncrypt
        // and SymDecrypt finals, this method does not call isDoFinalFlag on the context.
        HSMContextCheck(hContext);
        int nDataLen = FinalDataCheck(inData);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_SymTransformFinal(hContext.getContextHandle(), inData,
                nDataLen, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_SymTransformFinal(hContext.getContextHandle(), inData,
                    nDataLen, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData,pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 密钥协商
     *
     * @param hService           服务句柄
     * @param nCallerFlag        协商的是否是发起方
     * @param nKeyUseType        协商出来控制密钥的使用类型
     * @param localIdBytes       本地用户ID 非 null
     * @param lphPriKey          本地用户的签名私钥密钥句柄
     * @param lphTmpPriKey       本地用户的临时密钥对的私钥
     * @param lphTmpPubKey       本地用户的临时密钥对的公钥
     * @param sponsorPubKeyData  对端用户的签名公钥数据流
     * @param sponsorTmpPubKeyData 对端用户的的临时公钥数据流
     * @param sponsorIDData 对端用户ID 非 null
     * @return 协商密钥的密钥句柄 {@link HSMKeyHandle}
     */
    @Override
    public HSMKeyHandle SMSBA_ECCKAA(HSMService hService, KAACallerFlagEnum nCallerFlag, int nKeyUseType,
                                  byte[] localIdBytes, HSMKeyHandle lphPriKey, HSMKeyHandle lphTmpPriKey,
                                  HSMKeyHandle lphTmpPubKey, byte[] sponsorPubKeyData, byte[] sponsorTmpPubKeyData,
                                  byte[] sponsorIDData) {
        // DataCheck covers the caller flag, the key usage number and the four byte arrays. The
        // three key handles get no check, so a null one throws NullPointerException at its
        // getKeyHandle() call.
        HSMServiceCheck(hService);
        DataCheck(nCallerFlag,nKeyUseType,localIdBytes,sponsorPubKeyData,sponsorTmpPubKeyData,sponsorIDData);
        PointerByReference lphKey = new PointerByReference(Pointer.NULL);
        // Sends the local ID, the local long-term private key and the local temporary key pair,
        // then the peer's public key, temporary public key and ID, each array followed by its
        // length. nCallerFlag.getFlag() tells the native side which role this end plays in the
        // agreement.
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_ECCKAA(hService.getServiceHandle(), nCallerFlag.getFlag(),nKeyUseType,
                localIdBytes, localIdBytes.length, lphPriKey.getKeyHandle(), lphTmpPriKey.getKeyHandle(), lphTmpPubKey.getKeyHandle(),
                sponsorPubKeyData, sponsorPubKeyData.length, sponsorTmpPubKeyData,
                sponsorTmpPubKeyData.length, sponsorIDData, sponsorIDData.length, lphKey);
        RetCheck(ret);
        // The agreed key comes back as a handle without a usage value, even though nKeyUseType was
        // sent to the native side.
        return new HSMKeyHandle(lphKey.getValue());
    }

    /**
     * 密钥选择
     *
     * @param hService 服务句柄 非空
     * @param nKeyUseType 密钥的使用类型
     * @param lpSeedKey 产生子种子符产生的种子密钥句柄
     * @param lpKB 子种密钥的加密密钥密钥句柄
     * @return 具有指定密钥使用类型的密钥句柄
     */
    @Override
    public HSMKeyHandle SMSBA_SelectKey(HSMService hService, SmsKeyUsageTypeEnum nKeyUseType, HSMKeyHandle lpSeedKey,
                                     HSMKeyHandle lpKB) {
        // Produces a key of the requested usage from a seed key and a key-encryption key. The
        // returned handle records nKeyUseType.getValue().
        HSMServiceCheck(hService);
        DataCheck(nKeyUseType);
        HSMKeyHandleCheck(lpSeedKey);
        HSMKeyHandleCheck(lpKB);
        PointerByReference lphKey = new PointerByReference(Pointer.NULL);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_SelectKey(hService.getServiceHandle(), nKeyUseType.getValue(),
                lpSeedKey.getKeyHandle(), lpKB.getKeyHandle(), lphKey);
        RetCheck(ret);
        return new HSMKeyHandle(lphKey.getValue(),nKeyUseType.getValue());
    }

    /**
     * 密钥派生
     *
     * @param hService 服务句柄 非空
     * @param nKeyUseType 派生密钥的使用类型
     * @param lpKeyIn 产生子种子的父种密钥句柄
     * @param lpSeedKey 产生子种子的父种种子密钥句柄
     * @param lpSeedData 生子种子的父种种子密钥数据流
     * @return 具有指定密钥使用类型的密钥句柄
     */
    @Override
    public HSMKeyHandle SMSBA_DeriveKey(HSMService hService, SmsKeyUsageTypeEnum nKeyUseType, HSMKeyHandle lpKeyIn,
                                    HSMKeyHandle lpSeedKey, byte[] lpSeedData) {
        // Derives one key from a parent key and a seed key. The seed data goes through
        // FinalDataCheck, which supplies the length sent with it, and the usage value is recorded
        // in the returned handle.
        HSMServiceCheck(hService);
        DataCheck(nKeyUseType);
        HSMKeyHandleCheck(lpKeyIn);
        HSMKeyHandleCheck(lpSeedKey);
        int nDataLen = FinalDataCheck(lpSeedData);
        PointerByReference lphKey = new PointerByReference(Pointer.NULL);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_DeriveKey(hService.getServiceHandle(), nKeyUseType.getValue(),
                lpKeyIn.getKeyHandle(), lpSeedKey.getKeyHandle(), lpSeedData, nDataLen, lphKey);
        RetCheck(ret);
        return new HSMKeyHandle(lphKey.getValue(),nKeyUseType.getValue());
    }

    /**
     * 密钥列表派生
     *
     * @param hService 服务句柄 非空
     * @param nKeyUseType 派生密钥的使用类型列表
     * @param lpKeyIn 产生子种子的父种密钥句柄
     * @param lpSeedKey 产生子种子的父种种子密钥句柄
     * @param lpSeedData 生子种子的父种种子密钥数据流
     * @return 具有指定密钥使用类型的密钥句柄
     */
    @Override
    public HSMKeyHandle[] SMSBA_DeriveKeyList(HSMService hService, SmsKeyUsageTypeEnum[] nKeyUseType, HSMKeyHandle lpKeyIn, HSMKeyHandle lpSeedKey, byte[] lpSeedData) {
        // Derives several keys in one native call, one per entry in nKeyUseType, returned in the
        // same order. Three usages give three handles, the i-th created for nKeyUseType[i].
        HSMServiceCheck(hService);
        HSMKeyHandleCheck(lpKeyIn);
        HSMKeyHandleCheck(lpSeedKey);
        // The count is taken from the array, so a null array throws NullPointerException here,
        // before any native call.
        int nDeriveKeyNum = nKeyUseType.length;

        if (nDeriveKeyNum > 0 && nKeyUseType.length > 0) {
            if (nDeriveKeyNum != nKeyUseType.length)
                throw new HSMException(ErrorCodeEnum.E_FUNC_CALC_DRIVE_LIST_LEN_NOT_EQUAL);
            // The enums are flattened to their int values because the native function takes a
            // plain int array plus a count.
            int[] nKeyUseTypeList = new int[nDeriveKeyNum];
            for (int i = 0; i < nKeyUseTypeList.length; i++) {
                nKeyUseTypeList[i] = nKeyUseType[i].getValue();
            }
            // An array of nDeriveKeyNum empty Pointer slots that the native call fills with one
            // handle per derived key.
            Pointer[] lphKey = new Pointer[nDeriveKeyNum];

            int ret = -1;
            // Absent seed data is sent as a null pointer with length 0 instead of being rejected.
            if (Objects.isNull(lpSeedData)) {
                ret = HSMBasicInterface.BasicAdopt.SMSBA_DeriveKeyList(hService.getServiceHandle(), nKeyUseTypeList, nDeriveKeyNum, lpKeyIn.getKeyHandle(),
                        lpSeedKey.getKeyHandle(), null, 0, lphKey);
            } else {
                ret = HSMBasicInterface.BasicAdopt.SMSBA_DeriveKeyList(hService.getServiceHandle(), nKeyUseTypeList, nDeriveKeyNum, lpKeyIn.getKeyHandle(),
                        lpSeedKey.getKeyHandle(), lpSeedData, lpSeedData.length, lphKey);
            }

            RetCheck(ret);
            HSMKeyHandle[] hsmKeyHandles = new HSMKeyHandle[nDeriveKeyNum];
            // Each raw pointer is wrapped with the usage value at the same index, keeping handle
            // and usage paired.
            for (int i = 0; i < lphKey.length; i++) {
                hsmKeyHandles[i] = new HSMKeyHandle(lphKey[i], nKeyUseType[i].getValue());
            }
            return hsmKeyHandles;
        } else {
            // An empty usage array ends here with E_FUNC_CALC_DRIVE_LIST_LEN, before any native
            // call.
            throw new HSMException(ErrorCodeEnum.E_FUNC_CALC_DRIVE_LIST_LEN);
        }
    }

    @Override
    public String SMSBA_EnumDevicesRequirePinToLoginJson(HSMService hService) {
        // Returns a JSON text, produced by the native side, listing devices that need a PIN to log
        // in. Its length is fetched through the two-pass negotiation and it is decoded with the
        // platform default charset.
        HSMServiceCheck(hService);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_EnumDevicesRequirePinToLoginJson(hService.getServiceHandle(), midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_EnumDevicesRequirePinToLoginJson(hService.getServiceHandle(),
                    midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData, pOutDataLen);
        pOutDataLen.freeBuffer();
        return new String(pOut);
    }

    public void SMSBA_RegDevEventCallback(HSMService hService) {
    }

    /**
     * 登录
     *
     * @param hService 服务句柄 非空
     * @param lpszDeviceInfo 设备的JSON数据
     * @param lpPin PIN码
     * @return 返回登录结果
     */
    @Override
    public UKLoginRespParam SMSBA_LoginDeviceJson(HSMService hService, String lpszDeviceInfo, String lpPin) {
        // Logs in to a device with a PIN. A wrong PIN is returned as data, not passed to RetCheck,
        // so the caller can read the remaining retry count.
        HSMServiceCheck(hService);
        DataCheck(lpPin);
        // The device JSON is given a trailing NUL when it lacks one, so the native side sees a
        // terminated string. A null lpszDeviceInfo is passed through unchanged.
        if (Objects.nonNull(lpszDeviceInfo) && !lpszDeviceInfo.endsWith("\0")) {
            lpszDeviceInfo = lpszDeviceInfo + "\0";
        }
        // -1 is the initial value. If the native call does not write a count, -1 is what the
        // caller sees.
        IntByReference retryCount = new IntByReference(-1);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_LoginDeviceJson(hService.getServiceHandle(), lpszDeviceInfo, lpPin, retryCount);
        // DEFAULT_UK_PIN_ERR returns a response with code -1 and the retry count, instead of going
        // through RetCheck; every other status goes through RetCheck.
        if (ret == DEFAULT_UK_PIN_ERR) {
            return new UKLoginRespParam(retryCount.getValue(), -1, "PIN码错误！");
        }
        RetCheck(ret);
        return new UKLoginRespParam(retryCount.getValue(), 0, "login成功!");
    }

    /**
     * 获取证书主题
     *
     * @param hService 服务句柄 非空
     * @param cert 证书
     * @return 返回证书主题
     */
    @Override
    public String SMSBA_GetDnFromCert(HSMService hService, byte[] cert) {
        // Returns the certificate subject. The first pass learns its length into lpDnLen, and the
        // text is decoded with the platform default charset.
        HSMServiceCheck(hService);
        DataCheck(cert);
        UnsignedIntRef lpDnLen = new UnsignedIntRef(0);
        byte[] midData = null;
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_GetDnFromCert(hService.getServiceHandle(), cert, cert.length, midData, lpDnLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(lpDnLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_GetDnFromCert(hService.getServiceHandle(), cert, cert.length, midData, lpDnLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData,lpDnLen);
        lpDnLen.freeBuffer();
        return new String(pOut);
    }

    /**
     * 获取证书有效期
     *
     * @param hService 服务句柄 非空
     * @param cert 证书
     * @return 返回证书有效期的起止时间
     */
    @Override
    public ValidDate SMSBA_GetValidDateFromCert(HSMService hService, byte[] cert) {
        // Fetches the certificate's start and end validity times. Each has its own buffer and
        // length holder in the same native call.
        HSMServiceCheck(hService);
        DataCheck(cert);
        UnsignedIntRef lpBeginTimeLen = new UnsignedIntRef(0);
        UnsignedIntRef lpEndTimeLen = new UnsignedIntRef(0);
        byte[] lpBeginTime = null;
        byte[] lpEndTime = null;
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_GetValidDateFromCert(hService.getServiceHandle(), cert, cert.length,
                lpBeginTime, lpBeginTimeLen, lpEndTime, lpEndTimeLen);
        // One DEFAULT_LENGTH_ERR reply sizes both buffers at once from the two lengths the native
        // side reported, then the call is repeated with both allocated.
        if (ret == DEFAULT_LENGTH_ERR) {
            lpBeginTime = new byte[Math.toIntExact(lpBeginTimeLen.getValue())];
            lpEndTime = new byte[Math.toIntExact(lpEndTimeLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_GetValidDateFromCert(hService.getServiceHandle(), cert, cert.length,
                    lpBeginTime, lpBeginTimeLen, lpEndTime, lpEndTimeLen);
        }
        RetCheck(ret);
        byte[] BeginTime = DataIntercept(lpBeginTime,lpBeginTimeLen);
        byte[] EndTime = DataIntercept(lpEndTime,lpEndTimeLen);
        lpBeginTimeLen.freeBuffer();
        lpEndTimeLen.freeBuffer();
        // The times are returned as text in the native format, decoded with the platform default
        // charset; they are not parsed into date objects here.
        return new ValidDate(new String(BeginTime), new String(EndTime));
    }

    /**
     * 验证证书有效性
     *
     * @param hService 服务句柄 非空
     * @param cert 待校验证书
     * @param certChain 证书链
     * @param certCrl 证书黑名单
     * @return 是否有效 TRUE：有效
     */
    @Override
    public boolean SMSBA_VerifyCert(HSMService hService, byte[] cert, byte[] certChain, byte[] certCrl) {
        // Checks a certificate against a chain and a revocation list, all three supplied as bytes.
        HSMServiceCheck(hService);
        DataCheck(cert,certChain,certCrl);
        boolean flag = false;
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_VerifyCert(hService.getServiceHandle(), cert, cert.length,
                certChain, certChain.length, certCrl, certCrl.length);
        // The flag becomes true only on status 0. For any other status RetCheck runs before the
        // return, so the false branch is reached only if RetCheck returns normally for that
        // status.
        if (ret == 0) {
            flag = true;
        }
        RetCheck(ret);
        return flag;
    }

    /**
     * 客户端开始认证（客户端调用）
     *
     * @param hService 服务句柄 非空
     * @return ContextWithData hello数据包和认证上下文
     */
    @Override
    public ContextWithData SMSBA_Client_Auth_Hello(HSMService hService) {
        // First step of a client-server handshake. It yields the hello bytes to send to the server
        // and a new client context, which must be kept for SMSBA_Client_Auth_Finish and
        // SMSBA_Client_Auth_Verify.
        HSMServiceCheck(hService);
        byte[] midData = null;
        UnsignedIntRef pClientHelloDataLen = new UnsignedIntRef(0);
        // The context reference is passed to both the sizing call and the filling call. Its value
        // is read only after RetCheck, when the second call has run.
        PointerByReference phClientAuthContext = new PointerByReference(Pointer.NULL);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_Client_Auth_Hello(hService.getServiceHandle(), midData,
                pClientHelloDataLen, phClientAuthContext);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pClientHelloDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_Client_Auth_Hello(hService.getServiceHandle(),
                    midData, pClientHelloDataLen, phClientAuthContext);
        }
        RetCheck(ret);
        byte[] pClientHelloData = DataIntercept(midData,pClientHelloDataLen);
        pClientHelloDataLen.freeBuffer();
        return new ContextWithData(pClientHelloData, new HSMContext(phClientAuthContext.getValue()));
    }

    /**
     * 服务端开始认证（服务端调用）
     *
     * @param hService 服务句柄 非空
     * @param authClientHelloData hello数据包
     * @return ContextWithData 返回authServerHelloData 和 phAuthContext
     */
    @Override
    public ContextWithData SMSBA_Server_Auth_Hello(HSMService hService, byte[] authClientHelloData) {
        // Server side of the first step: consumes the client hello, produces the server hello for
        // the client, and creates the server context used by SMSBA_Server_Auth_Finish.
        HSMServiceCheck(hService);
        DataCheck(authClientHelloData);
        byte[] midData = null;
        UnsignedIntRef pServerHelloDataLen = new UnsignedIntRef(0);
        PointerByReference phServerAuthContext = new PointerByReference(Pointer.NULL);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_Server_Auth_Hello(hService.getServiceHandle(),
                authClientHelloData, authClientHelloData.length, midData, pServerHelloDataLen, phServerAuthContext);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pServerHelloDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_Server_Auth_Hello(hService.getServiceHandle(),
                    authClientHelloData, authClientHelloData.length, midData, pServerHelloDataLen, phServerAuthContext);
        }
        RetCheck(ret);
        byte[] pServerHelloData = DataIntercept(midData,pServerHelloDataLen);
        pServerHelloDataLen.freeBuffer();
        return new ContextWithData(pServerHelloData, new HSMContext(phServerAuthContext.getValue()));
    }

    /**
     * 客户端认证完成（客户端调用）
     *
     * @param phAuthContext 客户端认证上下文 非空
     * @param authServerHelloData 服务端hello数据包
     * @return byte[] 返回客户端认证完成数据包
     */
    @Override
    public byte[] SMSBA_Client_Auth_Finish(HSMContext phAuthContext, byte[] authServerHelloData) {
        // The client feeds the server hello into its context from SMSBA_Client_Auth_Hello and gets
        // the finish bytes to send back to the server.
        HSMContextCheck(phAuthContext);
        DataCheck(authServerHelloData);
        byte[] midData = null;
        UnsignedIntRef pClientFinishDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_Client_Auth_Finish(phAuthContext.getContextHandle(),
                authServerHelloData, authServerHelloData.length, midData, pClientFinishDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pClientFinishDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_Client_Auth_Finish(phAuthContext.getContextHandle(),
                    authServerHelloData, authServerHelloData.length, midData, pClientFinishDataLen);
        }
        RetCheck(ret);
        byte[] pClientFinishData = DataIntercept(midData,pClientFinishDataLen);
        pClientFinishDataLen.freeBuffer();
        return pClientFinishData;
    }

    /**
     * 服务端认证（服务端调用）
     *
     * @param phAuthContext 服务端认证上下文 非空
     * @param pClientFinishData 客户端认证完成数据包 非空
     * @return byte[] 返回服务端认证数据包
     */
    @Override
    public byte[] SMSBA_Server_Auth_Finish(HSMContext phAuthContext, byte[] pClientFinishData) {
        // The server checks the client's finish bytes against its context and produces its own
        // finish bytes for SMSBA_Client_Auth_Verify.
        HSMContextCheck(phAuthContext);
        DataCheck(pClientFinishData);
        byte[] midData = null;
        UnsignedIntRef pServerFinishDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_Server_Auth_Finish(phAuthContext.getContextHandle(),
                pClientFinishData, pClientFinishData.length, midData, pServerFinishDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pServerFinishDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_Server_Auth_Finish(phAuthContext.getContextHandle(),
                    pClientFinishData, pClientFinishData.length, midData, pServerFinishDataLen);
        }
        RetCheck(ret);
        byte[] pServerFinishData = DataIntercept(midData,pServerFinishDataLen);
        pServerFinishDataLen.freeBuffer();
        return pServerFinishData;
    }

    /**
     * 完成认证(客户端调用)
     *
     * @param phAuthContext 客户端认证上下文 非空
     * @param pServerFinishData 服务端认证数据包 非空
     * @return boolean true 成功
     */
    @Override
    public boolean SMSBA_Client_Auth_Verify(HSMContext phAuthContext, byte[] pServerFinishData) {
        // Last handshake step on the client. No context or data check runs first, so a null
        // context or null array throws NullPointerException at the getter or the length access.
        boolean flag = false;
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_Client_Auth_Verify(phAuthContext.getContextHandle(),
                pServerFinishData, pServerFinishData.length);
        if (ret == 0) {
            flag = true;
        }
        RetCheck(ret);
        return flag;
    }

    /**
     * 认证上下文销毁
     *
     * @param phAuthContext 认证上下文 非空
     */
    @Override
    public void SMSBA_Auth_Destroy(HSMContext phAuthContext) {
        // Releases a handshake context. After success the context object is marked through
        // isDoFinalFlag, the same call used by the streaming final methods.
        HSMContextCheck(phAuthContext);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_Auth_Destroy(phAuthContext.getContextHandle());
        RetCheck(ret);
        phAuthContext.isDoFinalFlag();
    }

    /**
     * 安全认证上下文完整性保护
     *
     * @param phAuthContext 认证上下文 非空 {@link HSMContext}
     * @param Data 待保护数据
     * @return byte[]
     */
    @Override
    public byte[] SMSBA_Auth_Hmac(HSMContext phAuthContext, byte[] Data) {
        // Computes an integrity value over Data with keys held in the handshake context, so the
        // handshake must be complete on this context.
        HSMContextCheck(phAuthContext);
        DataCheck(Data);
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        byte[] midData = null;
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_Auth_Hmac(phAuthContext.getContextHandle(), Data,
                Data.length, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_Auth_Hmac(phAuthContext.getContextHandle(), Data,
                    Data.length, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData,pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 安全认证上下文完整性检测
     *
     * @param phAuthContext 认证上下文 非空 {@link HSMContext}
     * @param Data 数据
     * @param pMacData 数据的完整性保护值
     * @return boolean
     */
    @Override
    public boolean SMSBA_Auth_Hmac_Verify(HSMContext phAuthContext, byte[] Data, byte[] pMacData) {
        // Returns true only on status 0, with RetCheck handling any other status before the
        // return, as in SMSBA_VerifyCert.
        HSMContextCheck(phAuthContext);
        DataCheck(Data,pMacData);
        boolean flag = false;
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_Auth_Hmac_Verify(phAuthContext.getContextHandle(),
                Data, Data.length, pMacData, pMacData.length);
        if (ret == 0) {
            flag = true;
        }
        RetCheck(ret);
        return flag;
    }

    /**
     * 安全认证上下文保密性保护
     *
     * @param phAuthContext 认证上下文 非空 {@link HSMContext}
     * @param Data 数据
     * @return byte[]
     */
    @Override
    public byte[] SMSBA_Auth_Encrypt(HSMContext phAuthContext, byte[] Data) {
        // Encrypts with the session established by the handshake context. The ciphertext size is
        // negotiated in two passes.
        HSMContextCheck(phAuthContext);
        DataCheck(Data);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_Auth_Encrypt(phAuthContext.getContextHandle(), Data,
                Data.length, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_Auth_Encrypt(phAuthContext.getContextHandle(), Data,
                    Data.length, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData,pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 安全认证上下文保密性解密
     *
     * @param phAuthContext 认证上下文 非空 {@link HSMContext}
     * @param EncData 数据
     * @return byte[]
     */
    @Override
    public byte[] SMSBA_Auth_Decrypt(HSMContext phAuthContext, byte[] EncData) {
        // Decrypts data produced by SMSBA_Auth_Encrypt on the peer's matching context. The
        // plaintext size is negotiated in two passes.
        HSMContextCheck(phAuthContext);
        DataCheck(EncData);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_Auth_Decrypt(phAuthContext.getContextHandle(), EncData,
                EncData.length, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_Auth_Decrypt(phAuthContext.getContextHandle(), EncData,
                    EncData.length, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData,pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 对分散存储数据加密
     *
     * @param hsmService 服务句柄 非空
     * @param inData 明文数据
     * @return byte[]
     */
    @Override
    public byte[] SMSBA_DataItemStorage_Encrypt(HSMService hsmService, byte[] inData) {
        // Encrypts one data item with keys owned by the service itself; no key handle or context
        // is involved.
        HSMServiceCheck(hsmService);
        DataCheck(inData);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_DataItemStorage_Encrypt(hsmService.getServiceHandle(), inData,
                inData.length, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_DataItemStorage_Encrypt(hsmService.getServiceHandle(), inData,
                    inData.length, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData,pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 对分散存储数据解密
     *
     * @param hsmService 服务句柄 非空
     * @param inData 密文数据
     * @return byte[]
     */
    @Override
    public byte[] SMSBA_DataItemStorage_Decrypt(HSMService hsmService, byte[] inData) {
        // Decrypts one item produced by SMSBA_DataItemStorage_Encrypt under the service's own
        // keys.
        HSMServiceCheck(hsmService);
        DataCheck(inData);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_DataItemStorage_Decrypt(hsmService.getServiceHandle(), inData,
                inData.length, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_DataItemStorage_Decrypt(hsmService.getServiceHandle(), inData,
                    inData.length, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData,pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 对文件的数据加密
     *
     * @param hsmService 服务句柄 非空
     * @param inData 明文数据
     * @return byte[]
     */
    @Override
    public byte[] SMSBA_FileDataStorage_Encrypt(HSMService hsmService, byte[] inData) {
        // One-shot file-data encryption under the service's keys. For large files the Init, Update
        // and Final methods below do the same job chunk by chunk.
        HSMServiceCheck(hsmService);
        DataCheck(inData);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_FileDataStorage_Encrypt(hsmService.getServiceHandle(),
                inData, inData.length, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_FileDataStorage_Encrypt(hsmService.getServiceHandle(),
                    inData, inData.length, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData,pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 对文件的数据解密
     *
     * @param hsmService 服务句柄 非空
     * @param inData 缓存数据
     * @return byte[]
     */
    @Override
    public byte[] SMSBA_FileDataStorage_Decrypt(HSMService hsmService, byte[] inData) {
        // One-shot decryption of data produced by SMSBA_FileDataStorage_Encrypt.
        HSMServiceCheck(hsmService);
        DataCheck(inData);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_FileDataStorage_Decrypt(hsmService.getServiceHandle(),
                inData, inData.length, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_FileDataStorage_Decrypt(hsmService.getServiceHandle(),
                    inData, inData.length, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData,pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 初始化加密环境
     *
     * @param hsmService  服务句柄 非空
     * @return {@link ContextWithHeadLen}
     */
    @Override
    public ContextWithHeadLen SMSBA_FileDataStorage_EncryptInit(HSMService hsmService) {
        // Creates the file encryption context. No output negotiation is needed because only a
        // handle and a header length come back.
        HSMServiceCheck(hsmService);
        PointerByReference phContext = new PointerByReference(Pointer.NULL);
        UnsignedIntRef pFileHeaderLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_FileDataStorage_EncryptInit(hsmService.getServiceHandle(),
                phContext, pFileHeaderLen);
        RetCheck(ret);
        // The header length is reported up front so the caller can size or reserve the header
        // before any data is encrypted. The header bytes themselves arrive from
        // SMSBA_FileDataStorage_EncryptFinal.
        return new ContextWithHeadLen(new HSMContext(phContext.getValue()), pFileHeaderLen.getValue());
    }

    /**
     * 加密更新
     *
     * @param context {@link HSMContext}
     * @param inData  分组明文数据
     * @return byte[]
     */
    @Override
    public byte[] SMSBA_FileDataStorage_EncryptUpdate(HSMContext context, byte[] inData) {
        // Encrypts one chunk of file data with the context from SMSBA_FileDataStorage_EncryptInit.
        HSMContextCheck(context);
        DataCheck(inData);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_FileDataStorage_EncryptUpdate(context.getContextHandle(), inData, inData.length, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_FileDataStorage_EncryptUpdate(context.getContextHandle(), inData, inData.length, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData,pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 加密结束
     *
     * @param context {@link HSMContext}
     * @param inData  分组明文数据
     */
    @Override
    public DataWithHead SMSBA_FileDataStorage_EncryptFinal(HSMContext context, byte[] inData) {
        // Finishes file encryption. It returns both the last ciphertext and the file header, each
        // with its own buffer and length holder in one native call.
        HSMContextCheck(context);
        int nDataLen = FinalDataCheck(inData);
        byte[] midFileHeaderData = null;
        byte[] midOutData = null;
        UnsignedIntRef pmidFileHeaderDataLen = new UnsignedIntRef(0);
        UnsignedIntRef pmidOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_FileDataStorage_EncryptFinal(context.getContextHandle(), inData, nDataLen,
                midFileHeaderData, pmidFileHeaderDataLen, midOutData, pmidOutDataLen);
        // A single DEFAULT_LENGTH_ERR reply sizes both the header buffer and the data buffer
        // before the call is repeated.
        if (ret == DEFAULT_LENGTH_ERR) {
            midFileHeaderData = new byte[Math.toIntExact(pmidFileHeaderDataLen.getValue())];
            midOutData = new byte[Math.toIntExact(pmidOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_FileDataStorage_EncryptFinal(context.getContextHandle(), inData, nDataLen,
                    midFileHeaderData, pmidFileHeaderDataLen, midOutData, pmidOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midOutData,pmidOutDataLen);
        byte[] fileHeaderData = DataIntercept(midFileHeaderData,pmidFileHeaderDataLen);
        pmidFileHeaderDataLen.freeBuffer();
        pmidOutDataLen.freeBuffer();
        context.isDoFinalFlag();
        // DataWithHead is built as (data, header), in that argument order.
        return new DataWithHead(pOut,fileHeaderData);
    }

    /**
     * 初始化解密环境
     *
     * @param hsmService 服务句柄 非空
     */
    @Override
    public HSMContext SMSBA_FileDataStorage_DecryptInit(HSMService hsmService) {
        // Creates a file decryption context. No header length comes back here, unlike
        // SMSBA_FileDataStorage_EncryptInit.
        HSMServiceCheck(hsmService);
        PointerByReference phContex = new PointerByReference(Pointer.NULL);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_FileDataStorage_DecryptInit(hsmService.getServiceHandle(), phContex);
        RetCheck(ret);
        return new HSMContext(phContex.getValue());
    }

    /**
     * 解密更新
     *
     * @param context {@link HSMContext}
     * @param inData  分组密文数据
     * @return byte[]
     */
    @Override
    public byte[] SMSBA_FileDataStorage_DecryptUpdate(HSMContext context, byte[] inData) {
        // Decrypts one chunk with the context from SMSBA_FileDataStorage_DecryptInit; the output
        // size is negotiated per call.
        HSMContextCheck(context);
        DataCheck(inData);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_FileDataStorage_DecryptUpdate(context.getContextHandle(), inData, inData.length, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_FileDataStorage_DecryptUpdate(context.getContextHandle(), inData, inData.length, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData,pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 解密结束
     *
     * @param context {@link HSMContext}
     * @param inData  分组密文数据
     */
    @Override
    public byte[] SMSBA_FileDataStorage_DecryptFinal(HSMContext context, byte[] inData) {
        // Decrypts the optional last chunk and marks the context final after success.
        HSMContextCheck(context);
        int nDataLen = FinalDataCheck(inData);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_FileDataStorage_DecryptFinal(context.getContextHandle(), inData, nDataLen, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_FileDataStorage_DecryptFinal(context.getContextHandle(), inData, nDataLen, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData,pOutDataLen);
        pOutDataLen.freeBuffer();
        context.isDoFinalFlag();
        return pOut;
    }

    /**
     * 初始化P2P数据加密
     *
     * @param hsmService 服务句柄
     * @param certData pem格式的证书
     * @return ContextWithData
     */
    @Override
    public ContextWithData SMSBA_P2P_DataEncrypt_Init(HSMService hsmService, String certData) {
        // Starts peer-to-peer data encryption for the holder of the given PEM certificate. It
        // returns the bytes the native side produces at setup along with the new encryption
        // context.
        HSMServiceCheck(hsmService);
        DataCheck(certData);
        PointerByReference lphSymContext = new PointerByReference(Pointer.NULL);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_P2P_DataEncrypt_Init(hsmService.getServiceHandle(), certData,
                certData.length(), lphSymContext, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_P2P_DataEncrypt_Init(hsmService.getServiceHandle(), certData,
                    certData.length(), lphSymContext, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData,pOutDataLen);
        pOutDataLen.freeBuffer();
        return new ContextWithData(pOut, new HSMContext(lphSymContext.getValue()));
    }

    /**
     * P2P加密数据更新
     *
     * @param context {@link HSMContext}
     * @param inData  分组明文数据
     * @return byte[]
     */
    @Override
    public byte[] SMSBA_P2P_DataEncrypt_Update(HSMContext context, byte[] inData) {
        // Encrypts one chunk in the peer-to-peer context; the output size is negotiated per call.
        HSMContextCheck(context);
        DataCheck(inData);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_P2P_DataEncrypt_Update(context.getContextHandle(), inData, inData.length, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_P2P_DataEncrypt_Update(context.getContextHandle(), inData, inData.length, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData,pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * P2P加密结束
     *
     * @param context {@link HSMContext}
     * @param inData  分组明文数据
     * @return byte[]
     */
    @Override
    public byte[] SMSBA_P2P_DataEncrypt_Final(HSMContext context, byte[] inData) {
        // Ends peer-to-peer data encryption with the optional last chunk. This method does not
        // call isDoFinalFlag on the context.
        HSMContextCheck(context);
        int nDataLen = FinalDataCheck(inData);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_P2P_DataEncrypt_Final(context.getContextHandle(), inData, nDataLen, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_P2P_DataEncrypt_Final(context.getContextHandle(), inData, nDataLen, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData,pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 初始化P2P解密环境
     *
     * @param hsmService 服务句柄 非空
     */
    @Override
    public HSMContext SMSBA_P2P_DataDecrypt_Init(HSMService hsmService) {
        // Creates the peer-to-peer decryption context. No certificate is passed here.
        HSMServiceCheck(hsmService);
        PointerByReference phContex = new PointerByReference(Pointer.NULL);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_P2P_DataDecrypt_Init(hsmService.getServiceHandle(), phContex);
        RetCheck(ret);
        return new HSMContext(phContex.getValue());
    }

    /**
     * P2P解密更新
     *
     * @param context {@link HSMContext}
     * @param inData 分组密文数据
     * @return byte[]
     */
    @Override
    public byte[] SMSBA_P2P_DataDecrypt_Update(HSMContext context, byte[] inData) {
        // Decrypts one peer-to-peer chunk with the context from SMSBA_P2P_DataDecrypt_Init.
        HSMContextCheck(context);
        DataCheck(inData);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_P2P_DataDecrypt_Update(context.getContextHandle(), inData, inData.length, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_P2P_DataDecrypt_Update(context.getContextHandle(), inData, inData.length, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData,pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * P2P解密结束
     *
     * @param context {@link HSMContext}
     * @param inData  分组密文数据
     * @return byte[]
     */
    @Override
    public byte[] SMSBA_P2P_DataDecrypt_Final(HSMContext context, byte[] inData) {
        // Decrypts the optional last chunk and returns the remaining plaintext.
        HSMContextCheck(context);
        int nDataLen = FinalDataCheck(inData);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_P2P_DataDecrypt_Final(context.getContextHandle(), inData, nDataLen, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_P2P_DataDecrypt_Final(context.getContextHandle(), inData, nDataLen, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData,pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 初始化P2P文件加密
     *
     * @param hsmService 服务句柄 非空
     * @param certData pem格式的证书  非空
     * @param filePath 待加密的文件名  非空
     */
    @Override
    public ContextWithData SMSBA_P2P_FileEncrypt_Init(HSMService hsmService, String certData, String filePath) {
        // Starts peer-to-peer encryption of a file given by path. The native side reads the file
        // itself, and later output is pulled through SMSBA_P2P_FileEncrypt_Update.
        HSMServiceCheck(hsmService);
        DataCheck(certData,filePath);
        PointerByReference lphSymContext = new PointerByReference(Pointer.NULL);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_P2P_FileEncrypt_Init(hsmService.getServiceHandle(), certData,
                certData.length(), filePath, Native.toByteArray(filePath).length - 1, lphSymContext, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_P2P_FileEncrypt_Init(hsmService.getServiceHandle(), certData,
                    certData.length(), filePath, Native.toByteArray(filePath).length - 1, lphSymContext, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData,pOutDataLen);
        pOutDataLen.freeBuffer();
        return new ContextWithData(pOut, new HSMContext(lphSymContext.getValue()));
    }

    /**
     * P2P加密更新
     *
     * @param context {@link HSMContext}
     * @return DataWithFlag
     */
    @Override
    public DataWithFlag SMSBA_P2P_FileEncrypt_Update(HSMContext context) {
        // Takes no input, because the native side reads from the file named at init. Each call
        // returns the next piece of encrypted output and a flag the caller checks to stop looping.
        HSMContextCheck(context);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        UnsignedIntRef bLast = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_P2P_FileEncrypt_Update(context.getContextHandle(), midData, pOutDataLen, bLast);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_P2P_FileEncrypt_Update(context.getContextHandle(), midData, pOutDataLen, bLast);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData,pOutDataLen);
        pOutDataLen.freeBuffer();
        // The flag is converted with toIntExact and passed to the caller as is; how a non-zero
        // value is interpreted is left to the caller.
        return new DataWithFlag(pOut, Math.toIntExact(bLast.getValue()));
    }

    /**
     * P2P文件加密结束
     *
     * @param context {@link HSMContext}
     * @param data  缓存数据
     */
    public void SMSBA_P2P_FileEncrypt_Final(HSMContext context, byte[] data) {
    }

    /**
     * 初始化P2P文件解密
     *
     * @param hsmService 服务句柄 非空
     * @param decFilePath 待解密的文件名
     * @return HSMContext
     */
    @Override
    public HSMContext SMSBA_P2P_FileDecrypt_Init(HSMService hsmService, String decFilePath) {
        // Creates the peer-to-peer file decryption context for the named output file. The path
        // length is computed from the JNA-encoded bytes, as in SMSBA_P2P_FileEncrypt_Init.
        HSMServiceCheck(hsmService);
        DataCheck(decFilePath);
        PointerByReference phContex = new PointerByReference(Pointer.NULL);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_P2P_FileDecrypt_Init(hsmService.getServiceHandle(),
                decFilePath, Native.toByteArray(decFilePath).length - 1, phContex);
        RetCheck(ret);
        return new HSMContext(phContex.getValue());
    }

    /**
     * P2P文件解密更新
     *
     * @param context {@link HSMContext}
     * @param inData 分块文件数据
     */
    @Override
    public void SMSBA_P2P_FileDecrypt_Update(HSMContext context, byte[] inData) {
        // Pushes one chunk of encrypted file data into the context. Nothing is returned, because
        // the native side writes to the file given at init.
        HSMContextCheck(context);
        DataCheck(inData);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_P2P_FileDecrypt_Update(context.getContextHandle(),
                inData, inData.length);
        RetCheck(ret);
    }

    /**
     * P2P文件解密结束
     *
     * @param context {@link HSMContext}
     * @param inData 分块文件数据
     */
    @Override
    public void SMSBA_P2P_FileDecrypt_Final(HSMContext context, byte[] inData) {
        // Sends the optional last chunk. The status is the only result, because output goes to the
        // file, not back to Java.
        HSMContextCheck(context);
        int nDataLen = FinalDataCheck(inData);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_P2P_FileDecrypt_Final(context.getContextHandle(), inData, nDataLen);
        RetCheck(ret);
    }

    /**
     * 哈希平移第一阶段
     *
     * @param hsmService 服务句柄
     * @param pIn pIn 非空 明文
     * @param pOldHash byte[] 非空
     * @return byte[]
     */
    @Override
    public byte[] SMSBA_HashTransform(HSMService hsmService, byte[] pIn, byte[] pOldHash) {
        // One-call hash transform: takes the plaintext and its existing hash, and returns the new
        // value computed by the native side.
        HSMServiceCheck(hsmService);
        DataCheck(pIn,pOldHash);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_HashTransform(hsmService.getServiceHandle(), pIn, pIn.length,
                pOldHash, pOldHash.length, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_HashTransform(hsmService.getServiceHandle(),
                    pIn, pIn.length,
                    pOldHash, pOldHash.length, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData,pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 哈希平移第二阶段
     *
     * @param hService 服务句柄 非空
     */
    @Override
    public HSMTContext SMSBA_HashTransform_Init(HSMService hService) {
        // The transform needs two native contexts at once, one for the old hash and one for the
        // new. Both are returned together in an HSMTContext.
        HSMServiceCheck(hService);
        PointerByReference lphOldHashCtx = new PointerByReference(Pointer.NULL);
        PointerByReference lphNewHashCtx = new PointerByReference(Pointer.NULL);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_HashTransform_Init(hService.getServiceHandle(),lphOldHashCtx,lphNewHashCtx);
        RetCheck(ret);
        return new HSMTContext(lphOldHashCtx.getValue(),lphNewHashCtx.getValue());
    }

    /**
     * 添加待输入的哈希数据
     *
     * @param context {@link HSMTContext}
     * @param pIn 原始明文数据
     */
    @Override
    public void SMSBA_HashTransform_Update(HSMTContext context, byte[] pIn) {
        // Both contexts in the HSMTContext receive the same plaintext chunk in one call, so they
        // advance in step.
        HSMTContextCheck(context);
        DataCheck(pIn);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_HashTransform_Update(context.getLphOldCtx(), context.getLphNewCtx(), pIn, pIn.length);
        RetCheck(ret);
    }

    /**
     * 输出计算hash后的数据
     *
     * @param context {@link HSMTContext}
     * @param pIn 原始明文数据
     * @param pOldHash byte[] 非空
     * @return byte[]
     */
    @Override
    public byte[] SMSBA_HashTransform_Final(HSMTContext context, byte[] pIn, byte[] pOldHash) {
        // The old hash is checked with DataCheck and is required, while the last plaintext chunk
        // may be empty through FinalDataCheck. The context is marked final only after RetCheck.
        HSMTContextCheck(context);
        DataCheck(pOldHash);
        int nDataLen = FinalDataCheck(pIn);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_HashTransform_Final(context.getLphOldCtx(), context.getLphNewCtx(), pIn, nDataLen, pOldHash, pOldHash.length, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_HashTransform_Final(context.getLphOldCtx(), context.getLphNewCtx(), pIn, nDataLen, pOldHash, pOldHash.length, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData,pOutDataLen);
        pOutDataLen.freeBuffer();
        context.isDoFinalFlag();
        return pOut;
    }

    /**
     * 签名平移第一阶段
     *
     * @param hsmService 服务句柄
     * @param pIn pIn 非空
     * @param pOldSign byte[] 非空
     * @return byte[]
     */
    @Override
    public byte[] SMSBA_SignTransform(HSMService hsmService, byte[] pIn, byte[] pOldSign) {
        // One-call signature transform: takes the data and its old signature, and returns the new
        // signature computed by the native side.
        HSMServiceCheck(hsmService);
        DataCheck(pIn,pOldSign);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_SignTransform(hsmService.getServiceHandle(), pIn, pIn.length,
                pOldSign, pOldSign.length, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_SignTransform(hsmService.getServiceHandle(),
                    pIn, pIn.length,
                    pOldSign, pOldSign.length, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData,pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 签名平移第二阶段
     *
     * @param hService 服务句柄 非空
     */
    @Override
    public HSMTContext SMSBA_SignTransform_Init(HSMService hService) {
        // Creates the paired old and new signature contexts, returned as one HSMTContext.
        HSMServiceCheck(hService);
        PointerByReference lphOldSignCtx = new PointerByReference(Pointer.NULL);
        PointerByReference lphNewSignCtx = new PointerByReference(Pointer.NULL);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_SignTransform_Init(hService.getServiceHandle(),lphOldSignCtx,lphNewSignCtx);
        RetCheck(ret);
        return new HSMTContext(lphOldSignCtx.getValue(),lphNewSignCtx.getValue());
    }

    /**
     * 添加待输入的签名数据
     *
     * @param context {@link HSMTContext}
     * @param pIn pIn byte[] 非空
     */
    @Override
    public void SMSBA_SignTransform_Update(HSMTContext context, byte[] pIn) {
        // Feeds one data chunk to both signature contexts together.
        HSMTContextCheck(context);
        DataCheck(pIn);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_SignTransform_Update(context.getLphOldCtx(), context.getLphNewCtx(), pIn, pIn.length);
        RetCheck(ret);
    }

    /**
     * 输入计算hash后的数据并导出签名
     *
     * @param context {@link HSMTContext}
     * @param pIn pIn byte[] 非空
     * @param pOldSign byte[] 非空
     * @return byte[]
     */
    @Override
    public byte[] SMSBA_SignTransform_Final(HSMTContext context, byte[] pIn, byte[] pOldSign) {
        // Finishes both contexts and returns the new signature. Here FinalDataCheck runs before
        // the DataCheck on pOldSign, the reverse of SMSBA_HashTransform_Final.
        HSMTContextCheck(context);
        int nDataLen = FinalDataCheck(pIn);
        DataCheck(pOldSign);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_SignTransform_Final(context.getLphOldCtx(), context.getLphNewCtx(), pIn, nDataLen, pOldSign, pOldSign.length, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_SignTransform_Final(context.getLphOldCtx(), context.getLphNewCtx(), pIn, nDataLen, pOldSign, pOldSign.length, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData,pOutDataLen);
        pOutDataLen.freeBuffer();
        context.isDoFinalFlag();
        return pOut;
    }

    /**
     * 第一阶段（密文平移）
     *
     * @param hService  服务句柄 非空
     * @param pOldIv 原保密性保护密钥的初始化向量
     * @param nOldProtType 原保密性保护密钥类型
     * @param pOldProt 原保密性保护密钥
     * @param pOldCipher 原保密性保护密钥保护的密文
     * @param pNewIv 新保密性保护密钥的初始化向量
     * @param hNewSymKey 新保护密钥的对称加密保护密钥句柄
     * @return byte[]
     */
    @Override
    public byte[] SMSBA_SymEncTransform(HSMService hService, byte[] pOldIv, OldKeyFromEnum nOldProtType, byte[] pOldProt, byte[] pOldCipher, byte[] pNewIv, HSMKeyHandle hNewSymKey) {
        // One-call ciphertext transform. The old protection key arrives as bytes, with
        // nOldProtType telling the native side its form, while the new key is an open handle; the
        // ciphertext is re-encrypted without returning plaintext.
        HSMServiceCheck(hService);
        IVDataCheck(pOldIv,pNewIv);
        DataCheck(nOldProtType,pOldProt,pOldCipher);
        HSMKeyHandleCheck(hNewSymKey);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_SymEncTransform(hService.getServiceHandle(),
                pOldIv, pOldIv.length,
                nOldProtType.getValue(),
                pOldProt, pOldProt.length,
                pOldCipher, pOldCipher.length,
                pNewIv, pNewIv.length,
                hNewSymKey.getKeyHandle(), midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_SymEncTransform(hService.getServiceHandle(),
                    pOldIv, pOldIv.length,
                    nOldProtType.getValue(),
                    pOldProt, pOldProt.length,
                    pOldCipher, pOldCipher.length,
                    pNewIv, pNewIv.length,
                    hNewSymKey.getKeyHandle(),
                    midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData,pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 第二阶段（密文平移）
     *
     * @param hService 服务句柄 非空
     * @param pOldIv 原保密性保护密钥的初始化向量
     * @param nOldProtType 原保密性保护密钥类型
     * @param pOldProt 原保密性保护密钥
     * @param pNewIv 新保密性保护密钥的初始化向量
     * @param hNewSymKey 新保护密钥的对称加密保护密钥句柄
     */
    @Override
    public HSMTContext SMSBA_SymEncTransform_Init(HSMService hService, byte[] pOldIv, OldKeyFromEnum nOldProtType, byte[] pOldProt, byte[] pNewIv, HSMKeyHandle hNewSymKey) {
        // Sets up the streaming form of the ciphertext transform. The old and new settings are
        // fixed into two native contexts returned together.
        HSMServiceCheck(hService);
        IVDataCheck(pOldIv,pNewIv);
        DataCheck(nOldProtType,pOldProt);
        HSMKeyHandleCheck(hNewSymKey);
        PointerByReference lphOldSymContextRefRef = new PointerByReference(Pointer.NULL);
        PointerByReference lphNewSymContextRefRef = new PointerByReference(Pointer.NULL);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_SymEncTransform_Init(hService.getServiceHandle(), pOldIv,
                pOldIv.length, nOldProtType.getValue(), pOldProt, pOldProt.length,
                pNewIv, pNewIv.length, hNewSymKey.getKeyHandle(), lphOldSymContextRefRef, lphNewSymContextRefRef);
        RetCheck(ret);
        return new HSMTContext(lphOldSymContextRefRef.getValue(),lphNewSymContextRefRef.getValue());
    }

    /**
     * 第三阶段（密文平移）
     *
     * @param context HSMTContext 非空
     * @param pOldCipher 原保密性保护密钥保护的密文
     * @return  byte[]
     */
    @Override
    public byte[] SMSBA_SymEncTransform_Update(HSMTContext context, byte[] pOldCipher) {
        // Transforms one chunk of old ciphertext through both contexts and returns the new
        // ciphertext for that chunk.
        HSMTContextCheck(context);
        DataCheck(pOldCipher);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_SymEncTransform_Update(context.getLphOldCtx(), context.getLphNewCtx(), pOldCipher, pOldCipher.length, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_SymEncTransform_Update(context.getLphOldCtx(), context.getLphNewCtx(), pOldCipher, pOldCipher.length, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData,pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 第四阶段（密文平移）
     *
     * @param context HSMTContext 非空
     * @param pOldCipher 原保密性保护密钥保护的密文
     */
    @Override
    public byte[] SMSBA_SymEncTransform_Final(HSMTContext context, byte[] pOldCipher) {
        // Transforms the optional last chunk, returns the remaining output and marks the paired
        // context final after success.
        HSMTContextCheck(context);
        int nDataLen = FinalDataCheck(pOldCipher);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_SymEncTransform_Final(context.getLphOldCtx(), context.getLphNewCtx(), pOldCipher, nDataLen, midData, pOutDataLen);

        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_SymEncTransform_Final(context.getLphOldCtx(), context.getLphNewCtx(), pOldCipher, nDataLen, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData,pOutDataLen);
        pOutDataLen.freeBuffer();
        context.isDoFinalFlag();
        return pOut;
    }


    /**
     * 通过OCSP验证证书
     *
     * @param hService 服务句柄 非空 {@link HSMService}
     * @param pOcspUrl OCSP服务的地址 非空
     * @param pCert        待验证的证书 非空
     * @param pIssuerCert  签发待验证证书的中级证书(非 root 根证书)
     * @return boolean
     */
    @Override
    public boolean SMSBA_VerifyCertFromOCSP(HSMService hService, String pOcspUrl, byte[] pCert, byte[] pIssuerCert) {
        // Checks the certificate's revocation status by asking the OCSP responder at pOcspUrl,
        // with the issuer certificate identifying the signer.
        HSMServiceCheck(hService);
        DataCheck(pOcspUrl,pCert,pIssuerCert);
        boolean flag = false;
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_VerifyCertFromOCSP(hService.getServiceHandle(), pOcspUrl, pCert,
                pCert.length, pIssuerCert, pIssuerCert.length);
        // The flag becomes true only on status 0, and RetCheck handles other statuses before the
        // return.
        if (ret == 0) {
            flag = true;
        }
        RetCheck(ret);
        return flag;
    }

    /**
     * 从LDAP服务器获取签名证书或加密证书
     *
     * @param pLdapUrl        LDAP服务的地址 非空
     * @param pLdapUsrDn      LDAP服务器连接用户
     * @param pLdapUsrPasswd  LDAP服务器连接用户密码
     * @param pCertDn         LDAP目录的标识
     * @param pCertUsrName    待查询证书的用户名
     * @return byte[] 查询到的证书
     */
    @Override
    public byte[] SMSBA_GetCertFromLDAP(String pLdapUrl, String pLdapUsrDn, String pLdapUsrPasswd, String pCertDn, String pCertUsrName) {
        // Needs no service handle; the native side connects to LDAP directly. Output goes into a
        // preallocated native buffer of 65536 bytes, with no length negotiation.
        DataCheck(pLdapUrl, pLdapUsrDn, pLdapUsrPasswd, pCertDn, pCertUsrName);
        VoidByRef outDataByRef = new VoidByRef(DEFAULT_BUFFER_SIZE);
        UnsignedIntRef outLenRef = new UnsignedIntRef(DEFAULT_BUFFER_SIZE);
        try {
            // The native function receives raw pointers from both holders, writes the certificate
            // into the buffer and its length into the length holder.
            int ret = HSMBasicInterface.BasicAdopt.SMSBA_GetCertFromLDAP(pLdapUrl, pLdapUsrDn, pLdapUsrPasswd, pCertDn, pCertUsrName, outDataByRef.getPointer(), outLenRef.getPointer());
            RetCheck(ret);
            // Exactly as many bytes as the native side reported in outLenRef are returned.
            return outDataByRef.getBuffer(outLenRef.getValue());
        } finally {
            // Both holders are released in finally, so they are released even when RetCheck or
            // getBuffer throws.
            outDataByRef.freeBuffer();
            outLenRef.freeBuffer();
        }
    }

    /**
     * 从LDAP服务器枚举所有用户证书名称
     *
     * @param pLdapUrl        LDAP服务器的地址和端口
     * @param pLdapUsrDn      LDAP服务器连接用户
     * @param pLdapUsrPasswd  LDAP服务器连接用户密码
     * @param pCertDn         LDAP目录的标识
     * @return 查询到的证书名称列表
     */
    @Override
    public List<String> SMSBA_EnumCertFromLDAP(String pLdapUrl, String pLdapUsrDn, String pLdapUsrPasswd, String pCertDn) throws UnsupportedEncodingException {
        // Starts with a 65536-byte buffer and declares that capacity. It retries with the reported
        // size if the names do not fit, then splits the result into a list.
        DataCheck(pLdapUrl, pLdapUsrDn, pLdapUsrPasswd, pCertDn);
        byte[] midData = new byte[DEFAULT_BUFFER_SIZE];
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(DEFAULT_BUFFER_SIZE);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_EnumCertFromLDAP(pLdapUrl, pLdapUsrDn, pLdapUsrPasswd, pCertDn, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_EnumCertFromLDAP(pLdapUrl, pLdapUsrDn, pLdapUsrPasswd, pCertDn, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData, pOutDataLen);
        // 输出为以 0 分隔的名称序列，逐个切分
        int i = 0;
        int x = 0;
        List<String> cnList = new LinkedList<>();
        // i counts bytes consumed and x marks where the current name starts. For "ab\0\0cd\0": at
        // the first zero i=3, giving "ab" of length 3-0-1=2; at the second zero i=4, the length is
        // 0 and nothing is added; at the last zero i=7, giving "cd". Bytes after the final zero
        // are dropped, and names use the default charset.
        for (byte b : pOut) {
            if ((b & 0xff) != 0) {
                i++;
            } else {
                i++;
                byte[] cn = new byte[i - x - 1];
                System.arraycopy(pOut, x, cn, 0, i - x - 1);
                x = i;
                if (cn.length > 0) {
                    cnList.add(new String(cn));
                }
            }
        }
        return cnList;
    }

    /**
     * 从USBKey读取文件内容
     *
     * @param hService     服务句柄 非空
     * @param szFileName   文件名  非空
     * @return byte[] 文件内容
     */
    @Override
    public byte[] SMSBA_ReadFileFromUSBKey(HSMService hService, String szFileName) {
        // Reads a file from the USB key. It first tries a 65536-byte buffer and retries with the
        // reported size only if the file is larger.
        HSMServiceCheck(hService);
        DataCheck(szFileName);
        byte[] midData = new byte[DEFAULT_BUFFER_SIZE];
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(DEFAULT_BUFFER_SIZE);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_ReadFileFromUSBKey(hService.getServiceHandle(), szFileName, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMBasicInterface.BasicAdopt.SMSBA_ReadFileFromUSBKey(hService.getServiceHandle(), szFileName, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData, pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * 创建文件并写入内容
     *
     * @param hService     服务句柄 非空
     * @param szFileName   文件名 非空
     * @param pIn          待写入的数据 非空
     */
    @Override
    public void SMSBA_WriteFileToUSBKey(HSMService hService, String szFileName, byte[] pIn) {
        // pIn gets no DataCheck, so a null array throws NullPointerException at pIn.length. An
        // empty array is sent with length 0.
        HSMServiceCheck(hService);
        DataCheck(szFileName);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_WriteFileToUSBKey(hService.getServiceHandle(), szFileName, pIn, pIn.length);
        RetCheck(ret);
    }

    /**
     * 删除USBKey中的文件
     *
     * @param hService     服务句柄 非空
     * @param fileName     文件名 非空
     */
    @Override
    public void SMSBA_DeleteFileFromUSBKey(HSMService hService, String fileName) {
        // Removes one named file. The native status is the only result.
        HSMServiceCheck(hService);
        DataCheck(fileName);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_DeleteFileFromUSBKey(hService.getServiceHandle(), fileName);
        RetCheck(ret);
    }

    /**
     * 删除USBKey中所有文件
     *
     * @param hService     服务句柄 非空
     */
    @Override
    public void SMSBA_UK_DeleteAllFile(HSMService hService) {
        // Removes every file through one native call, with no name argument.
        HSMServiceCheck(hService);
        int ret = HSMBasicInterface.BasicAdopt.SMSBA_UK_DeleteAllFile(hService.getServiceHandle());
        RetCheck(ret);
    }

    /**
     * Manual round trip against the device: write a file, read it back, print whether the bytes
     * match, and delete every file. Only HSMException is caught, so other exceptions propagate
     * after the finally block.
     */
    public static void main(String[] args) {
        HSMService hsmService = null;
        String fileName = "test.txt";
        byte[] write = "ajdslashdaioxznckzlmdeiaslkdmdalk111".getBytes();
        try {
            hsmService = basicApiSdk.SMSBA_OpenService("uk_4");
            System.out.println("SMSBA_OpenService成功！");

            basicApiSdk.SMSBA_WriteFileToUSBKey(hsmService, fileName, write);
            System.out.println("SMSBA_WriteFileToUSBKey成功！");

            byte[] bytes = basicApiSdk.SMSBA_ReadFileFromUSBKey(hsmService, fileName);
            System.out.println("SMSBA_ReadFileFromUSBKey成功！");
            System.out.println(new String(bytes));
            // Arrays.equals compares content byte by byte, so true means the read returned exactly
            // the 36 bytes written.
            System.out.println(Arrays.equals(write, bytes));

            basicApiSdk.SMSBA_UK_DeleteAllFile(hsmService);
            System.out.println("SMSBA_UK_DeleteAllFile成功！");
        } catch (HSMException e) {
            e.printStackTrace();
        } finally {
            // Closes the service only if the open succeeded, and runs after both normal completion
            // and a caught failure.
            if (Objects.nonNull(hsmService)) {
                basicApiSdk.SMSBA_CloseService(hsmService);
                System.out.println("SMS_CloseService成功！");
            }
        }
    }
}
