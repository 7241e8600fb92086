/*
 * Guards calls into the native SDK by checking arguments and native return codes, turning each
 * failure into an HSMException with an ErrorCodeEnum code and a message naming the bad field.
 * Handle checks test in order that the wrapper is non-null, that its native handle is non-null,
 * and that it has not been destroyed or finished. RetCheck fetches the error text from the shared
 * basicApiSdk singleton. DataIntercept trims a native output buffer to the length the call
 * reported.
 */
package com.raltafen.jsdk.core.util;

import com.raltafen.jsdk.core.dto.BasicApiSdkInterface;
import com.raltafen.jsdk.core.dto.impl.BasicApiSdkImpl;
import com.raltafen.jsdk.core.exp.HSMException;
import com.raltafen.jsdk.core.params.Context;
import com.raltafen.jsdk.core.params.ErrorCodeEnum;
import com.raltafen.jsdk.core.params.HSMContext;
import com.raltafen.jsdk.core.params.HSMKeyHandle;
import com.raltafen.jsdk.core.params.HSMService;
import com.raltafen.jsdk.core.params.HSMTContext;
import com.raltafen.jsdk.core.params.UnsignedIntRef;

import java.util.Objects;

public class ParamsCheck {
    /**
     * Shared singleton; in this class only RetCheck uses it, to read the native library's last
     * error text.
     */
    public static BasicApiSdkInterface basicApiSdk = BasicApiSdkImpl.getInstance();

    /**
     * Smallest accepted random length: 7 is rejected and 8 passes.
     */
    private static int RANDOM_MIN_LENGTH = 8;
    /**
     * IV and signature arrays must match these lengths exactly, not merely reach them.
     */
    private static int IV_LENGTH = 16;
    private static int SIGN_LENGTH = 64;

    /**
     * Always throws and never returns normally; HSMException is unchecked, since methods here
     * without a throws clause still throw it.
     */
    public void getLastError(int ret,String error){
        throw new HSMException(ret, error);
    }

    /**
     * The destroy flag is read only after both null checks pass, so a missing handle reports
     * E_PARAM_NULL even when the service was also destroyed.
     */
    public void HSMServiceCheck(HSMService hsmService) throws HSMException{
        if(Objects.isNull(hsmService)){
            throw new HSMException(ErrorCodeEnum.E_PARAM_NULL.getCode(),"HSMService" + ErrorCodeEnum.E_PARAM_NULL.getMessage());
        }else if(Objects.isNull(hsmService.getServiceHandle())){
            throw new HSMException(ErrorCodeEnum.E_PARAM_NULL.getCode(),"HSMService.ServiceHandle" + ErrorCodeEnum.E_PARAM_NULL.getMessage());
        }else if(hsmService.getDestroyFlag()){
            throw new HSMException(ErrorCodeEnum.E_DESTROY.getCode(),"HSMService" + ErrorCodeEnum.E_DESTROY.getMessage());
        }
    }

    /**
     * Works on the base Context type; a context whose final step has already run fails with
     * E_DESTROY.
     */
    public void ContextCheck(Context context) throws HSMException{
        if(Objects.isNull(context)){
            throw new HSMException(ErrorCodeEnum.E_PARAM_NULL.getCode(),"HSMContext" + ErrorCodeEnum.E_PARAM_NULL.getMessage());
        }else if(Objects.isNull(context.gethContext())){
            throw new HSMException(ErrorCodeEnum.E_PARAM_NULL.getCode(),"Context.hContext" + ErrorCodeEnum.E_PARAM_NULL.getMessage());
        }else if(context.getDoFinalFlag()){
            throw new HSMException(ErrorCodeEnum.E_DESTROY.getCode(),"HSMContext" + ErrorCodeEnum.E_DESTROY.getMessage());
        }
    }

    public void HSMContextCheck(HSMContext hsmContext) throws HSMException{
        if(Objects.isNull(hsmContext)){
            throw new HSMException(ErrorCodeEnum.E_PARAM_NULL.getCode(),"HSMContext" + ErrorCodeEnum.E_PARAM_NULL.getMessage());
        }else if(Objects.isNull(hsmContext.getContextHandle())){
            throw new HSMException(ErrorCodeEnum.E_PARAM_NULL.getCode(),"HSMContext.ContextHandle" + ErrorCodeEnum.E_PARAM_NULL.getMessage());
        }else if(hsmContext.getDoFinalFlag()){
            throw new HSMException(ErrorCodeEnum.E_DESTROY.getCode(),"HSMContext" + ErrorCodeEnum.E_DESTROY.getMessage());
        }
    }

    /**
     * Both the new and the old context pointers must be present; the new one is checked first, so
     * when both are missing only LphNewCtx is named.
     */
    public void HSMTContextCheck(HSMTContext hsmtContext) throws HSMException{
        if(Objects.isNull(hsmtContext)){
            throw new HSMException(ErrorCodeEnum.E_PARAM_NULL.getCode(),"HSMTContext" + ErrorCodeEnum.E_PARAM_NULL.getMessage());
        }else if(Objects.isNull(hsmtContext.getLphNewCtx())){
            throw new HSMException(ErrorCodeEnum.E_PARAM_NULL.getCode(),"HSMTContext.LphNewCtx" + ErrorCodeEnum.E_PARAM_NULL.getMessage());
        }else if(Objects.isNull(hsmtContext.getLphOldCtx())){
            throw new HSMException(ErrorCodeEnum.E_PARAM_NULL.getCode(),"HSMTContext.LphOldCtx" + ErrorCodeEnum.E_PARAM_NULL.getMessage());
        }else if(hsmtContext.getDoFinalFlag()){
            throw new HSMException(ErrorCodeEnum.E_DESTROY.getCode(),"HSMTContext" + ErrorCodeEnum.E_DESTROY.getMessage());
        }
    }

    public void HSMKeyHandleCheck(HSMKeyHandle hsmKeyHandle) throws HSMException{
        if(Objects.isNull(hsmKeyHandle)){
            throw new HSMException(ErrorCodeEnum.E_PARAM_NULL.getCode(),"HSMKeyHandle" + ErrorCodeEnum.E_PARAM_NULL.getMessage());
        }else if(Objects.isNull(hsmKeyHandle.getKeyHandle())){
            // A null inner handle gets the same HSMKeyHandle text as a null wrapper; only the
            // check order tells the two cases apart.
            throw new HSMException(ErrorCodeEnum.E_PARAM_NULL.getCode(),"HSMKeyHandle" + ErrorCodeEnum.E_PARAM_NULL.getMessage());
        }else if(hsmKeyHandle.getDestroyFlag()){
            throw new HSMException(ErrorCodeEnum.E_DESTROY.getCode(),"HSMKeyHandle" + ErrorCodeEnum.E_DESTROY.getMessage());
        }
    }

    public void RandomLengthCheck(int length){
        if(length<RANDOM_MIN_LENGTH){
            throw new HSMException(ErrorCodeEnum.E_RANDOM_LENGTH.getCode(),ErrorCodeEnum.E_RANDOM_LENGTH.getMessage()+"传入随机数长度："+length+"。");
        }
    }

    /**
     * Each array is checked in turn, and the first null or wrongly sized one throws; calling with
     * no arguments passes.
     */
    public void IVDataCheck(byte[] ... ivDatas){
        for (byte[] ivData: ivDatas){
            if(Objects.isNull(ivData)){
                throw new HSMException(ErrorCodeEnum.E_PARAM_NULL.getCode(),"ivData" + ErrorCodeEnum.E_PARAM_NULL.getMessage());
            }else if(ivData.length!=IV_LENGTH){
                throw new HSMException(ErrorCodeEnum.E_PARAM_IV_LENGTH_ERROR.getCode(),ErrorCodeEnum.E_PARAM_IV_LENGTH_ERROR.getMessage()+"传入iv数据长度为"+ivData.length+"。");
            }
        }
    }

    public void SignDataCheck(byte[] SignData){
        if(Objects.isNull(SignData)){
            throw new HSMException(ErrorCodeEnum.E_PARAM_NULL.getCode(),"SignData" + ErrorCodeEnum.E_PARAM_NULL.getMessage());
        }else if(SignData.length!=SIGN_LENGTH){
            throw new HSMException(ErrorCodeEnum.E_PARAM_IV_LENGTH_ERROR.getCode(),ErrorCodeEnum.E_PARAM_IV_LENGTH_ERROR.getMessage()+"传入签名数据长度为"+SignData.length+"。");
        }
    }

    /**
     * Fails on the first null argument, with a generic message that names no field.
     */
    public void DataCheck(Object ...params) throws HSMException{
        for(Object param:params){
            if(Objects.isNull(param)){
                throw new HSMException(ErrorCodeEnum.E_PARAM_NULL.getCode(),ErrorCodeEnum.E_PARAM_NULL.getMessage());
            }
        }
    }

    /**
     * Treats a null input as empty, returning 0 instead of throwing.
     */
    public int FinalDataCheck(byte[] pIn){
        int nDataLen = Objects.isNull(pIn)?0:pIn.length;
        return nDataLen;
    }

    /**
     * Zero means success; any other code calls getLastError with the native error text, so ret =
     * -5 yields HSMException(-5, text).
     */
    public void RetCheck(int ret) throws HSMException{
        if (ret !=0){
            getLastError(ret, basicApiSdk.SMSBA_GetLastError());
        }
    }

    /**
     * Copies the first pOutDataLen bytes of a larger native buffer: a 256-byte buffer with length
     * 32 gives a 32-byte array. toIntExact throws ArithmeticException above Integer.MAX_VALUE, and
     * a length beyond data.length makes arraycopy throw.
     */
    public byte[] DataIntercept(byte[] data, UnsignedIntRef pOutDataLen){
        byte[] pOut = new byte[Math.toIntExact(pOutDataLen.getValue())];
        System.arraycopy(data,0,pOut,0,Math.toIntExact(pOutDataLen.getValue()));
        return pOut;
    }
}
