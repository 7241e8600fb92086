/*
 * Turns each HSMApiService call into one or more HSMCommandIC command objects (the Concrete_
 * classes), sends each through getResponseData, and cuts the raw reply into strings at fixed byte
 * offsets. Every reply starts with a two-byte status read by CommandUtil.byte2Int: zero means
 * success, and any other value becomes a CSMPResultException worded by getErrorInfo. The hander
 * helper methods hold the shared reply layouts. The public methods chain commands: generate then
 * store, decrypt a PIN then re-encrypt it, or split data into 1024-byte blocks and carry the IV,
 * MAC or HMAC context from one call to the next. Most public methods rethrow IOException and
 * CSMPResultException unchanged, log their inputs, and wrap any other exception as
 * InputDataException.
 */
package com.brineza.pboc.service.imp;

import com.brineza.pboc.command.CommandUtil;
import com.brineza.pboc.command.Concrete_34;
import com.brineza.pboc.command.Concrete_3A;
import com.brineza.pboc.command.Concrete_3G;
import com.brineza.pboc.command.Concrete_3I;
import com.brineza.pboc.command.Concrete_3O;
import com.brineza.pboc.command.Concrete_3S;
import com.brineza.pboc.command.Concrete_A6;
import com.brineza.pboc.command.Concrete_A8;
import com.brineza.pboc.command.Concrete_B0;
import com.brineza.pboc.command.Concrete_B4;
import com.brineza.pboc.command.Concrete_CW;
import com.brineza.pboc.command.Concrete_DE;
import com.brineza.pboc.command.Concrete_EA;
import com.brineza.pboc.command.Concrete_GM;
import com.brineza.pboc.command.Concrete_MU;
import com.brineza.pboc.command.Concrete_QA;
import com.brineza.pboc.command.Concrete_QM;
import com.brineza.pboc.command.Concrete_QO;
import com.brineza.pboc.command.Concrete_QQ;
import com.brineza.pboc.command.Concrete_RU;
import com.brineza.pboc.command.Concrete_RW;
import com.brineza.pboc.command.Concrete_ReadAsymKey;
import com.brineza.pboc.command.Concrete_UC;
import com.brineza.pboc.command.Concrete_UG;
import com.brineza.pboc.command.Concrete_UI;
import com.brineza.pboc.command.Concrete_UK;
import com.brineza.pboc.command.Concrete_UM;
import com.brineza.pboc.command.Concrete_UO;
import com.brineza.pboc.command.Concrete_UQ;
import com.brineza.pboc.command.Concrete_US;
import com.brineza.pboc.command.Concrete_UU;
import com.brineza.pboc.command.Concrete_UW;
import com.brineza.pboc.command.Concrete_VI;
import com.brineza.pboc.command.Concrete_VM;
import com.brineza.pboc.command.Concrete_WK;
import com.brineza.pboc.command.Concrete_WK_Write_Asym_key;
import com.brineza.pboc.command.Concrete_WO;
import com.brineza.pboc.command.Concrete_XA;
import com.brineza.pboc.command.DataConvert;
import com.brineza.pboc.command.HSMCommandIC;
import com.brineza.pboc.command.HSMResponseData;
import com.brineza.pboc.exception.CSMPResultException;
import com.brineza.pboc.exception.InputDataException;
import com.brineza.pboc.service.HSMApiService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Holds no mutable state besides the logger. Each method builds fresh command objects, so calls do
 * not depend on one another except where a method itself chains them in order.
 */
public class HSMApiServiceImpl implements HSMApiService {

    /**
     * Receives the input dump from every catch block and the status codes of failed store commands
     * from handerStoreCommand.
     */
    private final Logger logger = Logger.getLogger(HSMApiServiceImpl.class);

    /**
     * Units of check-value length per algFlag step. handerCommand with algFlag and HSM_GenDvsKey
     * take algFlag times this, so algFlag "1" gives 16 bytes and "2" gives 32.
     */
    private static final int DIGIT_16     = 16;
    /**
     * Block size in bytes for the chunked MAC, data and HMAC methods. Inputs are hex text, so each
     * block is cut at twice this, 2048 characters.
     */
    private static final int DIGIT_1024   = 1024;

    /**
     * Calls HSMCommandIC's static config loader on iniFile and its log config loader on log4jFile
     * before any command is built. Because these are static calls, every new instance runs them
     * again.
     */
    public HSMApiServiceImpl(String iniFile, String log4jFile) {
        HSMCommandIC.initConfig(iniFile);
        HSMCommandIC.initLogConfig(log4jFile);
    }

    /**
     * Passes null to both HSMCommandIC loaders. What configuration results from null is decided
     * inside HSMCommandIC.
     */
    public HSMApiServiceImpl() {
        HSMCommandIC.initConfig(null);
        HSMCommandIC.initLogConfig(null);
    }

    /**
     * 通用data为标准的返回格式,可指定是否带Token
     *
     * @param command
     * @param hasToken
     * @return:data
     * @throws Exception
     */
    public List<String> handerCommand(HSMCommandIC command, boolean hasToken) throws Exception {
        List<String> list = new ArrayList<String>();
        // On success the reply holds two status bytes, a four-byte length field and then the
        // payload. The list returns the length field as text at index 0 and the payload at index
        // 1, and the code does not check that the two agree.
        HSMResponseData respData = command.getResponseData(hasToken);
        byte[] data = respData.getData();
        byte[] errorCode = new byte[2];
        System.arraycopy(data, 0, errorCode, 0, errorCode.length);
        // The same status check runs in every parser in this class: the first two bytes go through
        // byte2Int, and only zero lets parsing continue. A reply shorter than two bytes already
        // fails in the arraycopy above with an index exception.
        int err = CommandUtil.byte2Int(errorCode);
        if (err == 0) {
            byte[] outDataLen = new byte[4];
            System.arraycopy(data, 2, outDataLen, 0, 4);
            // The payload is everything after byte 6; for example, a 38-byte reply gives a 32-byte
            // payload. A reply of exactly 6 bytes leaves nothing and is rejected with the raw
            // reply appended to the message. A shorter one already throws in the four-byte copy
            // above.
            int dataLen = data.length - 6;
            if (dataLen < 1) {
                throw new CSMPResultException("\ufffd\ufffd\ufffd\u0635\ufffd\ufffd\ufffd\ufffd\u032b\ufffd\u0323\ufffd" + new String(data));
            }
            byte[] outData = new byte[dataLen];
            System.arraycopy(data, 6, outData, 0, dataLen);
            list.add(new String(outDataLen));
            list.add(new String(outData));
            return list;
        } else {
            throw new CSMPResultException(respData.getErrorInfo(err));
        }
    }

    /**
     * 通用data为标准的返回格式,带Token
     *
     * @param command
     * @return:data
     * @throws Exception
     */
    public List<String> handerCommand(HSMCommandIC command) throws Exception {

        // HSM_EncryptDecryptICard and HSM_EncryptDecryptData use this form, which parses the same
        // reply layout with hasToken set to true.
        return handerCommand(command, true);
    }

    /**
     * 所有的出参都为hex形式
     *
     * @param command
     * @param algFlag 密钥算法标志
     * @return 输出数组：第0个data,第1个checkValue
     * @throws Exception
     */
    public List<String> handerCommand(HSMCommandIC command, String algFlag) throws Exception {
        List<String> list = new ArrayList<String>();
        // Unlike the hasToken variant, this one uses the no-argument getResponseData. Its reply
        // has no length field: status, then data, then a check value that fills the last algFlag
        // times 16 bytes.
        HSMResponseData respData = command.getResponseData();
        byte[] data = respData.getData();
        byte[] errorCode = new byte[2];
        System.arraycopy(data, 0, errorCode, 0, errorCode.length);
        int err = CommandUtil.byte2Int(errorCode);
        if (err == 0) {
            // algFlag must be a decimal string, otherwise Integer.valueOf throws and the public
            // caller wraps that as InputDataException. For example, "2" makes the check value 32
            // bytes.
            int checkValueLen = Integer.valueOf(algFlag) * DIGIT_16;
            // Worked case: with a 67-byte reply and algFlag "2", the data is 67 - 2 - 32 = 33
            // bytes copied from offset 2, and the check value is the final 32 bytes.
            int outDataLen = data.length - 2 - checkValueLen;
            if(outDataLen<1){
                throw new CSMPResultException("\ufffd\ufffd\ufffd\u0635\ufffd\ufffd\ufffd\ufffd\u032b\ufffd\u0323\ufffd"+new String(data));
            }
            byte[] outData = new byte[outDataLen];
            byte[] outCheckValue = new byte[checkValueLen];
            System.arraycopy(data, errorCode.length, outData, 0, outDataLen);
            System.arraycopy(data, data.length - checkValueLen, outCheckValue, 0, checkValueLen);
            list.add(new String(outData));
            list.add(new String(outCheckValue));
            return list;
        } else {
            throw new CSMPResultException(respData.getErrorInfo(err));
        }
    }

    /**
     * 带错误码的通用格式
     *
     * @param command
     * @return :返回码 +Data
     * @throws Exception
     */
    public List<String> handerCommand1(HSMCommandIC command) throws Exception {
        // Used by most single-result commands (MAC, CVN, PIN, ARPC). Everything after the status
        // becomes one string, and trimming drops any padding spaces or control characters at
        // either end.
        List<String> list = new ArrayList<String>();
        HSMResponseData respData = command.getResponseData();
        byte[] data = respData.getData();
        byte[] errorCode = new byte[2];
        System.arraycopy(data, 0, errorCode, 0, errorCode.length);
        int err = CommandUtil.byte2Int(errorCode);
        if (err == 0) {
            // A reply of only the two status bytes leaves an empty payload and is rejected rather
            // than returning an empty string.
            int outDataLen = data.length - 2;
            if(outDataLen<1){
                throw new CSMPResultException("\ufffd\ufffd\ufffd\u0635\ufffd\ufffd\ufffd\ufffd\u032b\ufffd\u0323\ufffd"+new String(data));
            }
            byte[] outData = new byte[outDataLen];
            System.arraycopy(data, errorCode.length, outData, 0, outDataLen);
            list.add(new String(outData).trim());
            return list;
        } else {
            throw new CSMPResultException(respData.getErrorInfo(err));
        }
    }

    /**
     * 带错误码的通用格式
     *
     * @param respData
     * @return :返回码 +Data
     * @throws Exception
     */
    public List<String> handerResponseData(HSMResponseData respData) throws Exception {
        // Same parsing as handerCommand1, but it takes a reply that has already been fetched, so
        // the caller chooses the getResponseData form. HSM_SoftConvertPIN passes replies obtained
        // with getResponseData(false).
        List<String> list = new ArrayList<String>();
        byte[] data = respData.getData();
        byte[] errorCode = new byte[2];
        System.arraycopy(data, 0, errorCode, 0, errorCode.length);
        int err = CommandUtil.byte2Int(errorCode);
        if (err == 0) {
            int outDataLen = data.length - 2;
            if(outDataLen<1){
                throw new CSMPResultException("\ufffd\ufffd\ufffd\u0635\ufffd\ufffd\ufffd\ufffd\u032b\ufffd\u0323\ufffd"+new String(data));
            }
            byte[] outData = new byte[outDataLen];
            System.arraycopy(data, errorCode.length, outData, 0, outDataLen);
            list.add(new String(outData).trim());
            return list;
        } else {
            throw new CSMPResultException(respData.getErrorInfo(err));
        }
    }

    /**
     * 验证命令的公共函数
     *
     * @param command
     * @return 成功时返回错误码0
     * @throws Exception
     */
    public List<String> handerVerifyCommand(HSMCommandIC command) throws Exception {
        // The only value this can return is a one-element list holding "0". Any nonzero status
        // throws, so callers treat a normal return as proof of success.
        List<String> list = new ArrayList<String>();
        HSMResponseData respData = command.getResponseData();
        byte[] data = respData.getData();
        byte[] errorCode = new byte[2];
        System.arraycopy(data, 0, errorCode, 0, errorCode.length);
        int err = CommandUtil.byte2Int(errorCode);
        if (err == 0) {
            list.add(String.valueOf(err));
            return list;
        } else {
            throw new CSMPResultException(respData.getErrorInfo(err));
        }
    }

    /**
     * 存储命令的公共函数
     *
     * @param command
     * @return true-成功 false-失败
     */
    protected boolean handerStoreCommand(HSMCommandIC command) {

        // Unlike the other helpers, this never throws. A nonzero status or any exception,
        // including a failure to reach the HSM, is logged and reported as false, so the caller
        // must choose what a failed store means.
        try {
            HSMResponseData respData = command.getResponseData();
            byte[] data = respData.getData();
            byte[] errorcode = new byte[2];
            System.arraycopy(data, 0, errorcode, 0, errorcode.length);
            int err = CommandUtil.byte2Int(errorcode);
            if (err == 0) {
                return true;
            } else {
                // The status is logged in hex; for example, a status of 258 is logged as [0x102].
                String hexCode = Integer.toHexString(err);
                logger.error("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u053f\ufffd\ufffd\ufffd\ufffd\u077f\ufffd\u02a7\ufffd\u0723\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:[0x" + hexCode + "]");
                return false;
            }
        } catch (Exception e) {
            logger.error("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u053f\ufffd\ufffd\ufffd\ufffd\u077f\ufffd\u02a7\ufffd\u0723\ufffd\u02a7\ufffd\ufffd\u052d\ufffd\ufffd:" + e.getMessage());
            return false;

        }
    }

    /**
     * 所有的出参都为hex形式
     *
     * @param command
     * @param keyLen  密钥长度
     */
    public List<String> handerKeyCommand(HSMCommandIC command, String keyLen) throws Exception {
        List<String> list = new ArrayList<String>();
        HSMResponseData respData = command.getResponseData();
        byte[] data = respData.getData();
        byte[] errorCode = new byte[2];
        System.arraycopy(data, 0, errorCode, 0, errorCode.length);
        int err = CommandUtil.byte2Int(errorCode);
        // Key text length in bytes: keyLen "1" gives 16, and any other value gives 16 times n plus
        // 1, so "2" gives 33 and "3" gives 49. The extra byte leaves room for a leading scheme
        // character.
        int keylength = keyLen.equals("1") ? 16 : 16 * Integer.valueOf(keyLen) + 1;
        byte[] keyByLMK = new byte[keylength];
        if (err == 0) {
            // Whatever follows the two keys is the check value. For example, with keyLen "2" a
            // reply of 2 + 33 + 33 + 16 = 84 bytes leaves a 16-byte check value. If nothing
            // follows the keys, the reply is rejected.
            int checkValueLen = data.length - errorCode.length - keylength * 2;
            if (checkValueLen < 1) {
                throw new CSMPResultException("\ufffd\ufffd\ufffd\u0635\ufffd\ufffd\ufffd\ufffd\u032b\ufffd\u0323\ufffd" + new String(data));
            }
            byte[] checkValue = new byte[checkValueLen];
            byte[] keyByZmk = new byte[keylength];


            // The copies follow the reply order: the key under LMK first, then the key under ZMK
            // directly after it, then the check value to the end.
            System.arraycopy(data, errorCode.length, keyByLMK, 0, keylength);
            System.arraycopy(data, errorCode.length + keylength, keyByZmk, 0, keylength);
            System.arraycopy(data, errorCode.length + keylength * 2, checkValue, 0, checkValueLen);
            list.add(new String(keyByLMK));
            list.add(new String(keyByZmk));
            list.add(new String(checkValue));
            return list;
        } else {
            throw new CSMPResultException(respData.getErrorInfo(err));
        }
    }

    /**
     * 3G随机密钥特殊处理
     *
     * @param command
     * @param keyLen  密钥长度
     * @return
     * @throws Exception
     */
    public List<String> handerKeyCommand3G(HSMCommandIC command, String keyLen) throws Exception {
        List<String> list = new ArrayList<String>();
        HSMResponseData respData = command.getResponseData();
        byte[] data = respData.getData();
        byte[] errorCode = new byte[2];
        System.arraycopy(data, 0, errorCode, 0, errorCode.length);
        int err = CommandUtil.byte2Int(errorCode);
        // Differs from handerKeyCommand only here: keyLen "1" also gets the extra byte, so the
        // lengths are 17, 33 or 49 for "1", "2" or "3".
        int keylength = 16 * Integer.valueOf(keyLen) + 1;
        byte[] keyByLMK = new byte[keylength];
        if (err == 0) {   //res:keyByLMK+keyByZmk+checkvalue
            int checkValueLen = data.length - errorCode.length - keylength * 2;
            if (checkValueLen < 1) {
                throw new CSMPResultException("\ufffd\ufffd\ufffd\u0635\ufffd\ufffd\ufffd\ufffd\u032b\ufffd\u0323\ufffd" + new String(data));
            }
            byte[] checkValue = new byte[checkValueLen];
            byte[] keyByZmk = new byte[keylength];

            System.arraycopy(data, errorCode.length, keyByLMK, 0, keylength);
            System.arraycopy(data, errorCode.length + keylength, keyByZmk, 0, keylength);
            System.arraycopy(data, errorCode.length + keylength * 2, checkValue, 0, checkValueLen);
            list.add(new String(keyByLMK));
            list.add(new String(keyByZmk));
            list.add(new String(checkValue));
            return list;
        } else {
            throw new CSMPResultException(respData.getErrorInfo(err));
        }
    }
    /*************************************************密钥管理相关命令***********************************************/


    /**
     * 生成并输出一个 TDES 3G 密钥(主密钥加密形式)
     *
     * @param zmkNodeApp    ZMK/KEK 的应用标识
     * @param zmkNodeID     ZMK/KEK 密钥ID
     * @param wkNodeApp     工作密钥的应用标识
     * @param wkNodeID      工作密钥密钥ID
     * @param keyType       密钥类型
     * @param keyLen        密钥长度
     * @param storeFlag     存储标志  2-存储
     * @param algFlag       算法标志
     * @param winOpt
     * @return 成功：第0个key 待转加密的keyByLMK 第1个key 保护密钥加密的keyByZMK第2个key checkvalue
     * @throws Exception
     */
    @Override
    public List<String> HSM_GenSymKey(String zmkNodeApp, String zmkNodeID, String wkNodeApp, String wkNodeID,
                                      String keyType, String keyLen, String storeFlag, String algFlag,
                                      String winOpt) throws Exception {
        try {
            // Step one asks the 3G command to generate the key. The reply is split into three
            // strings: the key under LMK, the key under the protecting ZMK, and the check value.
            HSMCommandIC command = new Concrete_3G(zmkNodeApp, zmkNodeID, wkNodeApp, wkNodeID, keyType, keyLen, storeFlag, algFlag, winOpt);
            List<String> temp = handerKeyCommand3G(command, keyLen);
            String keyByLMK = temp.get(0);
            // Only the LMK form and the check value feed the store step; the ZMK form at index 1
            // goes straight back to the caller.
            String checkValue = temp.get(2);
            List<String> list = temp;
            // The key is written into the HSM's store only when storeFlag is "2". Any other value
            // returns the three generated strings without a store.
            if (storeFlag.equals("2")) {
                command = new Concrete_WK(wkNodeApp, wkNodeID, keyType, keyByLMK, checkValue, algFlag, winOpt);
                // A failed store does not throw, because handerStoreCommand reports failure as
                // false. The key then goes through the export path below instead.
                boolean hasStored = handerStoreCommand(command);
                //存储失败时导出密钥
                if (!hasStored) {
                    // The scheme passed to the export depends first on keyLen and then on algFlag:
                    // keyLen "2" always gives "Z" and keyLen "3" gives "Y". Any other keyLen gives
                    // "X" when algFlag is "1" and "S" otherwise; for example, algFlag "2" with
                    // keyLen "1" gives "S".
                    String keyScheme = algFlag.equals("1") ? "X" : "S";
                    if (keyLen.equals("2")) {
                        keyScheme = "Z";
                    } else if (keyLen.equals("3")) {
                        keyScheme = "Y";
                    }
                    // After this fallback the method returns the two-element list from
                    // HSM_ExportSymKey, holding the exported key and check value, instead of the
                    // three-element list. Callers must check the size before reading index 2.
                    list = HSM_ExportSymKey(zmkNodeApp, zmkNodeID, wkNodeApp, wkNodeID, keyType, algFlag, keyScheme);
                }
            }
            return list;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // Every public method follows this shape: IOException has already been rethrown
            // untouched, the inputs are logged, CSMPResultException passes through as it is, and
            // any other exception becomes an InputDataException carrying only the original
            // message.
            String inputPara = "zmkNodeApp = [" + zmkNodeApp + "], zmkNodeID = [" + zmkNodeID + "], wkNodeApp = [" + wkNodeApp + "], wkNodeID = [" + wkNodeID + "], keyType = [" + keyType + "], keyLen = [" + keyLen + "], storeFlag = [" + storeFlag + "], algFlag = [" + algFlag + "], winOpt = [" + winOpt + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**
     * 将一个密钥从 ZMK 加密下变换为 LMK 加密下
     *
     * @param zmkNodeApp ZMK/KEK 的应用标识
     * @param zmkNodeID  ZMK/KEK 密钥ID
     * @param wkNodeApp  工作密钥的应用标识
     * @param wkNodeID   工作密钥密钥ID
     * @param keyType    密钥类型
     * @param keyByZmk   ZMK/KEK 加密的密钥（带密钥方案标识）
     * @param checkValue 密钥校验值
     * @param algFlag    密钥算法标志
     * @param storeFlag  存储标志 2-存储
     * @param winOpt
     * @return 二维array ：第0个keyByLMK ,第1个checkValue
     * @throws Exception
     */
    @Override
    public List<String> HSM_ImportSymKey(String zmkNodeApp, String zmkNodeID, String wkNodeApp, String wkNodeID,
                                         String keyType, String keyByZmk, String checkValue, String algFlag, String storeFlag,
                                         String winOpt) throws Exception {
        try {
            HSMCommandIC command = new Concrete_A6(zmkNodeApp, zmkNodeID, wkNodeApp, wkNodeID, keyType, keyByZmk, checkValue, algFlag, storeFlag, winOpt);
            // The A6 reply is parsed by the check-value layout, so the list is the key under LMK
            // followed by a check value of algFlag times 16 bytes.
            List<String> list = handerCommand(command, algFlag);
            String outKey = list.get(0);
            String outCheckValue = list.get(1);
            // Unlike HSM_GenSymKey, the store here goes through handerVerifyCommand. A nonzero
            // store status throws CSMPResultException and the imported key is not returned, so
            // there is no fallback.
            if (storeFlag.equals("2")) {
                command = new Concrete_WK(wkNodeApp, wkNodeID, keyType, outKey, outCheckValue, algFlag, winOpt);
                handerVerifyCommand(command);
            }
            return list;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "zmkNodeApp = [" + zmkNodeApp + "], zmkNodeID = [" + zmkNodeID + "], wkNodeApp = [" + wkNodeApp + "], wkNodeID = [" + wkNodeID + "], keyType = [" + keyType + "], keyByZmk = [" + keyByZmk + "], checkValue = [" + checkValue + "], algFlag  = [" + algFlag + "], storeFlag = [" + storeFlag + "], winOpt = [" + winOpt + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**
     * 将一个密钥从 LMK 加密下变换为 ZMK加密下
     *
     * @param zmkNodeApp ZMK 的应用标识
     * @param zmkNodeID  ZMK 密钥ID
     * @param wkNodeApp  工作密钥的应用标识
     * @param wkNodeID   工作密钥密钥ID
     * @param keyType    密钥类型
     * @param algFlag    密钥算法标志
     * @param keyScheme  密钥方案标识
     * @return 二维array ：第0个密钥密文 ,第1个checkValue
     * @throws Exception
     */
    @Override
    public List<String> HSM_ExportSymKey(String zmkNodeApp, String zmkNodeID, String wkNodeApp, String wkNodeID,
                                         String keyType, String algFlag, String keyScheme) throws Exception {
        try {
            // Returns the A8 reply as a two-element list, the key under the ZMK and the check
            // value, using the same algFlag-based check-value length as the import.
            HSMCommandIC command = new Concrete_A8(zmkNodeApp, zmkNodeID, wkNodeApp, wkNodeID, keyType, algFlag, keyScheme);
            return handerCommand(command, algFlag);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "zmkNodeApp = [" + zmkNodeApp + "], zmkNodeID = [" + zmkNodeID + "], wkNodeApp = [" + wkNodeApp + "], wkNodeID = [" + wkNodeID + "], keyType = [" + keyType + "], algFlag = [" + algFlag + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /*************************************************对称算法相关命令***********************************************/

    /**
     * 产生 MAC，超过1024字节的数据分块计算
     *
     * @param appID      密钥存储区应用标识
     * @param nodeID     密钥存储节点ID
     * @param algFlag    算法标志
     * @param macFlag    MAC标志
     * @param keyType    密钥类型
     * @param iv         初始向量
     * @param macDataLen 输入数据MAC数据长度
     * @param macData    输入数据MAC数据
     * @return MAC值
     * @throws Exception
     */
    @Override
    public List<String> HSM_GenMAC(String appID, String nodeID, String algFlag, String macFlag, String keyType, String iv,
                                   String macDataLen, String macData) throws Exception {
        try {
            // Tag "0" marks a single, unchunked request. The chunked path below uses "1" for the
            // first block, "2" for middle blocks and "3" for the last block.
            String dataBlockTag = "0";
            HSMCommandIC command = new Concrete_MU(dataBlockTag, appID, nodeID, algFlag, macFlag, keyType, iv, macDataLen, macData);
            int dataLen = Integer.valueOf(macDataLen);
            int blocksize = DIGIT_1024;
            // Lengths count bytes, while macData is hex text with two characters per byte. For
            // example, macDataLen "2500" gives count 2 and lastDataLen 452.
            int count = dataLen / blocksize;
            int lastDataLen = dataLen % blocksize;
            List<String> result = new ArrayList<String>();
            //输入数据不大于1024
            if (dataLen <= blocksize) {
                result.add(handerCommand1(command).get(0));
                return result;
            }
            String blockMacData = "";
            List<String> list = new ArrayList<String>();
            // Every chunk sent in the loop declares a length of 1024; only the remainder call
            // below sends a different length.
            macDataLen = String.valueOf(blocksize);
            for (int i = 0; i < count; i++) {
                int begin = blocksize * 2 * i;
                // Worked cases: for 2048 bytes, block 0 is tagged "1" and block 1 "3", and there
                // is no remainder call. For 2500 bytes, blocks 0 and 1 are tagged "1" and "2", and
                // the remainder is tagged "3". The override for i == 0 comes after this choice, so
                // the first block is always "1".
                if (i == count - 1 && lastDataLen == 0) {
                    dataBlockTag = "3";
                } else {
                    dataBlockTag = "2";
                }
                dataBlockTag = i == 0 ? "1" : dataBlockTag;
                // Block i covers characters 2048·i to 2048·(i+1). If macData is shorter than twice
                // macDataLen, substring throws and the caller receives InputDataException.
                blockMacData = macData.substring(begin, begin + blocksize * 2);
                command = new Concrete_MU(dataBlockTag, appID, nodeID, algFlag, macFlag, keyType, iv, macDataLen, blockMacData);
                list = handerCommand1(command);
                // Each block's MAC output becomes the IV of the next call, so the chunks are
                // chained and must be sent in order.
                iv = list.get(0);
            }
            // When the data ends on a block boundary, the last loop call already carried tag "3".
            // Its output is both iv and the list's first element, so the appended copy does not
            // change the returned value.
            if (lastDataLen == 0) {
                list.add(iv);
            } else {
                // The remainder, for example 452 bytes starting at character 4096, is sent with
                // tag "3", its own length and the IV chained from the last full block.
                dataBlockTag = "3";
                macDataLen = String.valueOf(lastDataLen);
                blockMacData = macData.substring(blocksize * 2 * count, macData.length());
                command = new Concrete_MU(dataBlockTag, appID, nodeID, algFlag, macFlag, keyType, iv, macDataLen, blockMacData);
                list = handerCommand1(command);
            }
            result.add(list.get(0));
            return result;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "appID = [" + appID + "], nodeID = [" + nodeID + "], algFlag = [" + algFlag + "], macFlag = [" + macFlag + "], iv = [" + iv + "], macdatalen = [" + macDataLen + "], macdata = [" + macData + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**
     * 验证 MAC
     *
     * @param appID      密钥存储区应用标识
     * @param nodeID     密钥存储节点ID
     * @param algFlag    算法标志
     * @param macFlag    MAC标志
     * @param keyType    密钥类型
     * @param iv         初始向量
     * @param macdatalen 输入数据MAC数据长度
     * @param macdata    输入数据MAC数据
     * @param mac        输入的要验证MAC值
     * @return 执行结果 0：验证成功 1：验证失败
     * @throws Exception
     */
    @Override
    public List<String> HSM_VerifyMAC(String appID, String nodeID, String algFlag, String macFlag, String keyType,
                                      String iv, String macdatalen, String macdata, String mac) throws Exception {
        // Recomputes the MAC with the same inputs and compares the text. There is no catch here,
        // so errors from HSM_GenMAC, already logged there, propagate unchanged.
        List<String> list = HSM_GenMAC(appID, nodeID, algFlag, macFlag, keyType, iv, macdatalen, macdata);
        String result[] = new String[1];
        // The comparison is exact and case-sensitive, so a MAC that differs only in letter case
        // yields "1".
        result[0] = list.get(0).equals(mac) ? "0" : "1";
        return Arrays.asList(result);
    }

    /**
     * 密钥加密 PIN
     *
     * @param appID            密钥存储区应用标识
     * @param nodeID           密钥存储节点ID
     * @param algFlag          算法标识
     * @param pinfmt           PIN数据块类型
     * @param pinlen           pin长度
     * @param PIN              PIN值
     * @param accnum           主帐号
     * @param weakPinCheckFlag 1-检查弱PIN
     * @return 加密PIN长度、加密PIN，检查弱PIN时附带检查结果
     * @throws Exception
     */
    @Override
    public List<String> HSM_EncryptPIN(String appID, String nodeID, String algFlag, String pinfmt, String pinlen,
                                       String PIN, String accnum, String weakPinCheckFlag) throws Exception {
        try {
            HSMCommandIC command = new Concrete_RW(appID, nodeID, algFlag, pinfmt, pinlen, PIN, accnum, weakPinCheckFlag);
            // The RW reply is one trimmed string holding the encrypted PIN as hex text.
            List<String> list = handerCommand1(command);
            String encPin = list.get(0);//加密PIN
            // The length is counted in bytes from the hex text; for example, 16 characters become
            // "8".
            String encPinLen = String.valueOf(encPin.length() / 2);//加密PIN长度
            List<String> resultList = new ArrayList<String>();
            resultList.add(encPinLen);
            resultList.add(encPin);
            // A third element is added only when weakPinCheckFlag is "1" and a PIN was given. The
            // check runs locally through CommandUtil.CheckWeakPIN on pinlen padded by
            // HSMCommandIC.paddingToByteArray and on the PIN's bytes, with no extra HSM call.
            if (weakPinCheckFlag.equals("1") && PIN != null) {
                byte[] pinLength = HSMCommandIC.paddingToByteArray(pinlen, 2);
                String isWeakPIN = CommandUtil.CheckWeakPIN(pinLength, PIN.getBytes());
                resultList.add(isWeakPIN);
            }
            return resultList;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            PIN = PIN == null ? "" : PIN;
            // The PIN is written to the log as *** while every other input appears as given.
            String inputPara = "appID = [" + appID + "], nodeID = [" + nodeID + "], algFlag = [" + algFlag + "], pinfmt = [" + pinfmt + "], pinlen = [" + pinlen + "], PIN = [***], accnum = [" + accnum + "], weakPinCheckFlag = [" + weakPinCheckFlag + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**
     * 密钥变换，PIN格式变换
     *
     * @return 接口封装：pinLen + pinBlock
     * @throws Exception
     */
    @Override
    public List<String> HSM_ConvertPIN(String inKeyNodeApp, String inKeyNodeID, String inAlgFlag, String inPinFormat,
                                       String inAccNum, String inPinBlockLen, String inPinBlock, String outKeyNodeApp, String outKeyNodeID,
                                       String outAlgFlag, String outPinFormat, String outAccNum) throws Exception {

        try {
            // The argument order here differs from this method's parameter order: both algFlags
            // and both formats come before the block and account numbers, and the key nodes come
            // last.
            HSMCommandIC command = new Concrete_3I(inAlgFlag, outAlgFlag, inPinFormat, outPinFormat, inPinBlockLen, inPinBlock, inAccNum, outAccNum, inKeyNodeApp, inKeyNodeID, outKeyNodeApp, outKeyNodeID);
            HSMResponseData respData = command.getResponseData();
            List<String> list = new ArrayList<String>();
            byte[] data = respData.getData();
            byte[] errorCode = new byte[2];
            System.arraycopy(data, 0, errorCode, 0, errorCode.length);
            int err = CommandUtil.byte2Int(errorCode);
            if (err == 0) { //res:errorCode+pinLen+pinblock+pinBlockFormat
                byte[] pinLen = new byte[2];
                System.arraycopy(data, 2, pinLen, 0, pinLen.length);
                // The block is the reply minus six bytes: two of status, two of PIN length at the
                // front and two of format at the end. For example, a 22-byte reply gives a 16-byte
                // block taken from offset 4.
                int outDataLen = data.length - 6;
                if (outDataLen < 1) {
                    throw new CSMPResultException("\ufffd\ufffd\ufffd\u0635\ufffd\ufffd\ufffd\ufffd\u032b\ufffd\u0323\ufffd" + new String(data));
                }
                byte[] outData = new byte[outDataLen];
                System.arraycopy(data, 4, outData, 0, outDataLen);
                byte[] pinFmt = new byte[2];
                System.arraycopy(data, data.length - 2, pinFmt, 0, 2);
                // The two-byte length is parsed as a decimal number and printed with at least two
                // digits, so "08" gives 8 and comes back as "08". Non-digit bytes make
                // Integer.valueOf throw, which surfaces as InputDataException.
                int pinBlockLen = Integer.valueOf(new String(pinLen));
                String strPinBlockLen = pinBlockLen < 10 ? "0" + String.valueOf(pinBlockLen) : String.valueOf(pinBlockLen);
                list.add(strPinBlockLen);
                list.add(new String(outData));
                return list;
            } else {
                throw new CSMPResultException(respData.getErrorInfo(err));
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "inNodeApp = [" + inKeyNodeApp + "], inNodeID = [" + inKeyNodeID + "], inAlgFlag = [" + inAlgFlag + "], inPinFormat = [" + inPinFormat + "], inAccNum = [" + inAccNum + "], inPinBlockLen = [" + inPinBlockLen + "], inPinBlock = [" + inPinBlock + "], outKeyNodeApp = [" + outKeyNodeApp + "], outKeyNodeID = [" + outKeyNodeID + "], outAlgFlag = [" + outAlgFlag + "], outPinFormat = [" + outPinFormat + "], outAccNum = [" + outAccNum + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**
     * 软算法--密钥变换，PIN格式变换
     */
    @Override
    public List<String> HSM_SoftConvertPIN(String algFlag, String encDecFlag, String decKeyAppid, String decKeyNodeid,
                                           String inPinFormat, String inAccNum, String inPinBlock, String encKeyNodeApp, String encKeyNodeID,
                                           String outPinFormat, String outAccNum) throws Exception {

        try {
            // Flags other than "1" or "2" throw CSMPResultException, which the catch passes
            // through unwrapped. HSM_VerifyPIN handles its own flag check differently.
            if (encDecFlag == null) {
                throw new CSMPResultException("encDecFlag \ufffd\ufffd\u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
            } else if (encDecFlag.equals("1") || encDecFlag.equals("2")) {

            } else {
                throw new CSMPResultException("encDecFlag \ufffd\ufffd\u05b5\ufffd\ufffd\ufffd\ufffd" + encDecFlag);
            }
            //解析传入的PIN
            if (encDecFlag.equals("1")) {//密码机内部解密pin，并软解输出
                // Mode "1" first decrypts the PIN block inside the HSM under the decrypt key;
                // index 1 of the result is the PIN text, and index 0 its length.
                List<String> list = HSM_DecryptPIN(decKeyAppid, decKeyNodeid, algFlag, inPinBlock, inAccNum, inPinFormat);
                String pin = list.get(1);
                HSMCommandIC command = new Concrete_QA(encDecFlag, outAccNum, pin);
                // QA is sent with getResponseData(false) and parsed by handerResponseData. Its
                // single string is the new encrypted PIN, built against outAccNum.
                List<String> result = handerResponseData(command.getResponseData(false));
                String encPin = result.get(0);//加密PIN
                String encPinLen = String.valueOf(encPin.length() / 2);//加密PIN长度
                List<String> resultList = new ArrayList<String>();
                resultList.add(encPinLen);
                // Only this path upper-cases the hex; the length beside it is counted in bytes,
                // half the character count.
                resultList.add(encPin.toUpperCase());
                return resultList;
            } else {//内部ISO解析PIN后写入密码机加密输出
                // Mode "2" sends the incoming block and inAccNum to QA, and the reply is the PIN
                // text, which is then re-encrypted under the enc key through HSM_EncryptPIN.
                HSMCommandIC command = new Concrete_QA(encDecFlag, inAccNum, inPinBlock);
                String pin = handerResponseData(command.getResponseData(false)).get(0);
                String pinLen = pin.length() + "";
                // A recovered PIN must be 4 to 12 characters long. The InputDataException thrown
                // here is caught below and rewrapped in a new InputDataException with the same
                // message.
                if (pin.length() < 4 || pin.length() > 12) {
                    throw new InputDataException("inPinBlock\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\u0723\ufffdinPinBlock=" + inPinBlock);
                }
                // The length is given two digits for HSM_EncryptPIN; for example, a 6-character
                // PIN gives "06" and an 11-character PIN gives "11".
                if (pin.length() < 10) {
                    pinLen = "0" + pinLen;
                }
                // The weak-PIN flag "0" keeps the result to two elements, the encrypted length and
                // the encrypted PIN.
                return HSM_EncryptPIN(encKeyNodeApp, encKeyNodeID, algFlag, outPinFormat, pinLen, pin, outAccNum, "0");
            }


        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "algFlag = [" + algFlag + "], encDecFlag = [" + encDecFlag + "], decKeyAppid = [" + decKeyAppid + "], decKeyNodeid = [" + decKeyNodeid + "], inPinFormat = [" + inPinFormat + "], inAccNum = [" + inAccNum + "], inPinBlock = [" + inPinBlock + "], encKeyNodeApp = [" + encKeyNodeApp + "], encKeyNodeID = [" + encKeyNodeID + "], outPinFormat = [" + outPinFormat + "], outAccNum = [" + outAccNum + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }


    /**
     * 使用 ZPK 加密的 PIN 做哈希转换
     *
     * @param appID
     * @param nodeID
     * @param algFlag
     * @param pinfmt
     * @param accnum
     * @param pinBlockLen
     * @param pinBlock
     * @param hashFlag      哈希运算选项
     * @param randNum       随机数
     * @return 数据长度、输出数据
     * @throws Exception
     */
    @Override
    public List<String> HSM_ConvertPINHash(String appID, String nodeID, String algFlag, String pinfmt, String accnum,
                                           String pinBlockLen, String pinBlock, String hashFlag, String randNum) throws Exception {
        try {
            HSMCommandIC command = new Concrete_B0(appID, nodeID, algFlag, pinfmt, accnum, pinBlockLen, pinBlock, hashFlag, randNum);
            List<String> list = new ArrayList<String>();
            HSMResponseData respData = command.getResponseData();
            byte[] data = respData.getData();
            // The whole reply is first expanded to text at two characters per byte. The status is
            // then read back from the first four characters into two bytes, which yields the same
            // value as reading the first two raw bytes.
            byte[] result = new byte[data.length * 2];
            DataConvert.hex2Str(data, data.length, result);
            String outDatas = new String(result);
            String errCode = outDatas.substring(0, 4);
            byte[] errorCode = new byte[2];
            DataConvert.str2Hex(errCode.getBytes(), errCode.length(), errorCode);
            int err = CommandUtil.byte2Int(errorCode);
            if (err != 0) {
                throw new CSMPResultException(respData.getErrorInfo(err));
            }
            String dataLen = null;
            // The raw reply must be at least 5 bytes long before any output is returned.
            if (data.length - 4 < 1) {
                throw new CSMPResultException("\ufffd\ufffd\ufffd\u0635\ufffd\ufffd\ufffd\ufffd\u032b\ufffd\u0323\ufffd" + new String(data));
            }
            String outData = outDatas.substring(4);
            // The output is every character after the status and is reported in bytes; for
            // example, a 34-byte reply gives 64 characters of output and dataLen "32".
            dataLen = (outData.length() / 2) + "";
            list.add(dataLen);
            list.add(outData);
            return list;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "appID = [" + appID + "], nodeID = [" + nodeID + "], algFlag = [" + algFlag + "], pinfmt = [" + pinfmt + "], accnum = [" + accnum + "], pinBlockLen = [" + pinBlockLen + "], pinBlock = [" + pinBlock + "], hashFlag = [" + hashFlag + "], randNum = [" + randNum + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /*****************************************卡片相关命令*******************************************/

    /**
     * 产生卡片验证值 CVN  这里命令标识使用CW
     *
     * @param appID
     * @param nodeID
     * @param algFlag
     * @param accNo
     * @param srvCode
     * @param vldTime
     * @return CVN
     * @throws Exception
     */
    @Override
    public List<String> HSM_GenCVN(String appID, String nodeID, String algFlag, String accNo, String srvCode, String vldTime) throws Exception {
        try {
            // Returns the single trimmed string from the CW reply; HSM_VerifyCVN relies on it to
            // recompute the value.
            HSMCommandIC command = new Concrete_CW(appID, nodeID, algFlag, accNo, srvCode, vldTime);
            return handerCommand1(command);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "appID = [" + appID + "], nodeID = [" + nodeID + "], algFlag = [" + algFlag + "], accNo = [" + accNo + "], srvCode = [" + srvCode + "], vldTime = [" + vldTime + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**
     * 验证卡片验证值 CVN
     *
     * @param appID
     * @param nodeID
     * @param algFlag
     * @param accNo
     * @param srvCode
     * @param vldTime
     * @param CVN
     * @return 0：验证成功
     * 1：验证失败
     * @throws Exception
     */
    @Override
    public List<String> HSM_VerifyCVN(String appID, String nodeID, String algFlag, String accNo, String srvCode,
                                      String vldTime, String CVN) throws Exception {
        try {
            // Verification regenerates the CVN and compares the text exactly. An error raised
            // inside HSM_GenCVN is logged there and logged again by this method's catch.
            List<String> list = HSM_GenCVN(appID, nodeID, algFlag, accNo, srvCode, vldTime);
            String result[] = new String[1];
            result[0] = list.get(0).equals(CVN) ? "0" : "1";
            return Arrays.asList(result);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "appID = [" + appID + "], nodeID = [" + nodeID + "], algFlag = [" + algFlag + "], accNo = [" + accNo + "], srvCode = [" + srvCode + "], vldTime = [" + vldTime + "], CVN = [" + CVN + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**
     * 生成分散密钥
     *
     * @return 密钥密文
     *          校验值
     * @throws Exception
     */
    @Override
    public List<String> HSM_GenDvsKey(String algFlag, String cmkNodeApp, String cmkNodeID, String cmkKeyType,
                                      String cmkAlgFlag, String cmkDvfNum, String cmkDvfFactor, String proNodeApp, String proNodeID,
                                      String proKeyType, String proAlgFlag, String pkDvfNum, String proFactor) throws Exception {
        try {
            HSMCommandIC command = new Concrete_UC(algFlag, cmkNodeApp, cmkNodeID, cmkKeyType,
                    cmkAlgFlag, cmkDvfNum, cmkDvfFactor, proNodeApp, proNodeID, proKeyType, proAlgFlag, pkDvfNum, proFactor);
            List<String> list = new ArrayList<String>();
            // The DvsKey command is sent with getResponseData(false), the form that the
            // token-aware helpers select with hasToken set to false.
            HSMResponseData respData = command.getResponseData(false);
            byte[] data = respData.getData();
            byte[] errorCode = new byte[2];
            System.arraycopy(data, 0, errorCode, 0, errorCode.length);
            int err = CommandUtil.byte2Int(errorCode);
            if (err != 0) {
                throw new CSMPResultException(respData.getErrorInfo(err));
            }
            // The check value takes the final algFlag times 16 bytes, and bytes 2 to 3 after the
            // status are skipped and not returned.
            int checkLen = Integer.valueOf(algFlag) * DIGIT_16;
            // Worked case: with algFlag "2" and a 70-byte reply, the key text is 70 - 4 - 32 = 34
            // bytes from offset 4, and the check value is the last 32 bytes.
            int outDataLen = data.length - 4 - checkLen;
            if(outDataLen<1){
                throw new CSMPResultException("\ufffd\ufffd\ufffd\u0635\ufffd\ufffd\ufffd\ufffd\u032b\ufffd\u0323\ufffd"+new String(data));
            }
            byte []outData = new byte[outDataLen];
            System.arraycopy(data, 4, outData, 0, outDataLen);
            byte[] checkValue = new byte[checkLen];
            System.arraycopy(data, data.length - checkLen, checkValue, 0, checkLen);
            list.add(new String(outData));
            list.add(new String(checkValue));
            return list;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "algFlag = [" + algFlag + "], cmkNodeApp = [" + cmkNodeApp + "], cmkNodeID = [" + cmkNodeID + "], cmkKeyType = [" + cmkKeyType + "], cmkAlgFlag = [" + cmkAlgFlag + "], cmkDvfNum = [" + cmkDvfNum + "], cmkDvfFactor = [" + cmkDvfFactor + "], proNodeApp = [" + proNodeApp + "], proNodeID = [" + proNodeID + "], proKeyType = [" + proKeyType + "], proAlgFlag = [" + proAlgFlag + "], pkDvfNum = [" + pkDvfNum + "], proFactor = [" + proFactor + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**
     * 产生授权响应密文
     *
     * @param appID         IMK存储区的应用标识
     * @param nodeID        IMK存储节点ID
     * @param algFlag       算法标志
     * @param icCardType    IC卡数据分散类型
     * @param cardFactor    IC卡分散因子
     * @param sessionFactor 交易过程分散因子
     * @param arqcDataLen   ARQC数据长度
     * @param arqcData      ARQC数据
     * @param ARQC          授权请求密文
     * @param ARC           授权响应码
     * @return ARPC
     * @throws Exception
     */
    @Override
    public List<String> HSM_GenARPC(String appID, String nodeID, String algFlag, String icCardType, String cardFactor,
                                    String sessionFactor, String arqcDataLen, String arqcData, String ARQC, String ARC) throws Exception {
        try {
            // The leading "1" selects ARPC generation in the VM command; HSM_VerifyARQC sends the
            // same command with "0" and an empty ARC.
            HSMCommandIC command = new Concrete_VM("1", appID, nodeID, algFlag, icCardType, cardFactor, sessionFactor, arqcDataLen, arqcData, ARQC, ARC);
            return handerCommand1(command);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "appID = [" + appID + "], nodeID = [" + nodeID + "], algFlag = [" + algFlag + "], icCardType = [" + icCardType + "], cardFactor = [" + cardFactor + "], sessionFactor = [" + sessionFactor + "], arqcDataLen = [" + arqcDataLen + "], arqcData = [" + arqcData + "], ARQC = [" + ARQC + "], ARC = [" + ARC + "]";
            // Unlike the other methods, this log call does not pass the exception, so no stack
            // trace is written.
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage());
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**
     * 验证授权请求密文(ARQC)
     *
     * @param appID         IMK存储区的应用标识
     * @param nodeID        IMK存储节点ID
     * @param algFlag       算法标志
     * @param icCardType    IC卡数据分散类型
     * @param cardFactor    IC卡分散因子
     * @param sessionFactor 交易过程分散因子
     * @param arqcDataLen   ARQC数据长度
     * @param arqcData      ARQC数据
     * @param ARQC          授权请求密文
     * @return 执行结果：0：成功
     * @throws Exception
     */
    @Override
    public List<String> HSM_VerifyARQC(String appID, String nodeID, String algFlag, String icCardType, String cardFactor,
                                       String sessionFactor, String arqcDataLen, String arqcData, String ARQC) throws Exception {
        try {
            // A successful verification returns the single "0" from handerVerifyCommand, and a
            // failed ARQC check surfaces as CSMPResultException, not as a result value.
            HSMCommandIC command = new Concrete_VM("0", appID, nodeID, algFlag, icCardType, cardFactor, sessionFactor, arqcDataLen, arqcData, ARQC, "");
            return handerVerifyCommand(command);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "appID = [" + appID + "], nodeID = [" + nodeID + "], algFlag = [" + algFlag + "], icCardType = [" + icCardType + "], cardFactor = [" + cardFactor + "], sessionFactor = [" + sessionFactor + "], arqcDataLen = [" + arqcDataLen + "], arqcData = [" + arqcData + "], ARQC = [" + ARQC + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**
     * 产生IC卡PBOC MAC
     *
     * @param appID         IMK存储区的应用标识
     * @param nodeID        IMK存储节点ID
     * @param keyType       密钥类型
     * @param algFlag       算法标志
     * @param icCardType    IC卡数据分散类型
     * @param cardFactor    IC卡分散因子
     * @param sessionFactor 交易过程分散因子
     * @param dataLen       数据长度
     * @param data          数据
     * @return MAC
     * @throws Exception
     */
    @Override
    public List<String> HSM_GenICardMAC(String appID, String nodeID, String keyType, String algFlag, String icCardType,
                                        String cardFactor, String sessionFactor, String dataLen, String data) throws Exception {
        try {
            HSMCommandIC command = new Concrete_UG(appID, nodeID, keyType, algFlag, icCardType, cardFactor, sessionFactor, dataLen, data);
            List<String> list = new ArrayList<String>();
            // The MAC is copied into a new one-element list; its content is the same as
            // handerCommand1's result.
            String mac = handerCommand1(command).get(0);
            list.add(mac);
            return list;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "appID = [" + appID + "], nodeID = [" + nodeID + "], keyType = [" + keyType + "], algFlag = [" + algFlag + "], icCardType = [" + icCardType + "], cardFactor = [" + cardFactor + "], sessionFactor = [" + sessionFactor + "], dataLen = [" + dataLen + "], data = [" + data + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**
     * 使用IC卡主密钥加密与解密数据
     *
     * @param flag          加密、解密标志
     * @param appID         IMK存储区的应用标识
     * @param nodeID        IMK存储节点ID
     * @param keyType       密钥类型
     * @param algFlag       算法标志
     * @param algMode       算法模式
     * @param icCardType    IC卡数据分散类型
     * @param cardFactor    IC卡分散因子
     * @param sessionFactor 交易过程分散因子
     * @param IV            初始向量
     * @param dataLen       DATA 长度
     * @param data          DATA
     * @return 数据长度 4H  输出数据   nH
     * @throws Exception
     */
    @Override
    public List<String> HSM_EncryptDecryptICard(String flag, String appID, String nodeID, String keyType, String algFlag,
                                                String algMode, String icCardType, String cardFactor, String sessionFactor, String IV, String dataLen, String data) throws Exception {
        try {
            HSMCommandIC command = new Concrete_VI(flag, appID, nodeID, keyType, algFlag, algMode, icCardType, cardFactor, sessionFactor, IV, dataLen, data);
            // The reply is parsed by the length-field layout, so the result is the four-character
            // length field followed by the output data.
            return handerCommand(command);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "flag = [" + flag + "], appID = [" + appID + "], nodeID = [" + nodeID + "], keyType = [" + keyType + "], algFlag = [" + algFlag + "], algMode = [" + algMode + "], icCardType = [" + icCardType + "], cardFactor = [" + cardFactor + "], sessionFactor = [" + sessionFactor + "], IV = [" + IV + "], dataLen = [" + dataLen + "], data = [" + data + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /*************************************************加解密**********************************************************************************/

    /**
     * 生成随机数
     *
     * @param ranLen
     * @return 返回数据：
     *         随机数据  nH
     * @throws Exception
     */
    @Override
    public List<String> HSM_GenRandomData(String ranLen) throws Exception {
        try {
            HSMCommandIC command = new Concrete_UI(ranLen);
            List<String> list = new ArrayList<String>();
            // The random bytes are sent back with getResponseData(false) and returned as text at
            // two characters per byte after the status, the same parsing as HSM_ConvertPINHash
            // without the length element.
            HSMResponseData respData = command.getResponseData(false);
            byte[] data = respData.getData();
            byte[] result = new byte[data.length * 2];
            DataConvert.hex2Str(data, data.length, result);
            String outDatas = new String(result);
            String errCode = outDatas.substring(0, 4);
            byte[] errorCode = new byte[2];
            DataConvert.str2Hex(errCode.getBytes(), errCode.length(), errorCode);
            int err = CommandUtil.byte2Int(errorCode);
            if (err != 0) {
                throw new CSMPResultException(respData.getErrorInfo(err));
            }
            // As in HSM_ConvertPINHash, at least 5 raw bytes are needed before any output is
            // returned.
            if (data.length - 4 < 1) {
                throw new CSMPResultException("\ufffd\ufffd\ufffd\u0635\ufffd\ufffd\ufffd\ufffd\u032b\ufffd\u0323\ufffd" + new String(data));
            }
            String outData = outDatas.substring(4);
            list.add(outData);
            return list;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "ranLen = [" + ranLen + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**
     * 使用指定的工作密钥对数据加密或解密，使用指定的初始向量，超过1024字节的数据分块处理
     *
     * @param keyType 密钥类型
     * @param flag    加解密标志
     * @param appID   密钥存储区应用标识
     * @param nodeID  密钥存储节点ID
     * @param algFlag 算法设置
     * @param algMode 算法模式  2-CBC
     * @param IV      初始向量
     * @param dataLen DATA 长度
     * @param data    DATA
     * @return 数据长度  输出数据
     * @throws Exception
     */
    @Override
    public List<String> HSM_EncryptDecryptData(String keyType, String flag, String appID, String nodeID, String algFlag,
                                               String algMode, String IV, String dataLen, String data) throws Exception {
        try {
            HSMCommandIC command = new Concrete_B4(keyType, flag, appID, nodeID, algFlag, algMode, IV, dataLen, data);
            // dataLen counts bytes of the hex string data. For example, 2500 gives two full blocks
            // at characters 0 to 2047 and 2048 to 4095, then a 452-byte remainder from character
            // 4096.
            int datalength = Integer.valueOf(dataLen);
            int blocksize = DIGIT_1024;
            int count = datalength / blocksize;
            int lastDataLen = datalength % blocksize;
            // Data of at most 1024 bytes goes out in one call: 1023 bytes gives count 0, and
            // exactly 1024 gives count 1 with no remainder. That single-call path returns the
            // HSM's own length field, not dataLen.
            if (count == 0 || (count == 1 && lastDataLen == 0)) {
                return handerCommand(command);
            }
            StringBuilder str = new StringBuilder();
            List<String> result = new ArrayList<String>();
            String blockdatalen = String.valueOf(blocksize);
            // The blocks are sent one after another because each may change the IV used by the
            // next. Only the data part of each reply, at index 1, is appended.
            for (int i = 0; i < count; i++) {
                int begin = blocksize * 2 * i;
                String blockData = data.substring(begin, begin + blocksize * 2);
                command = new Concrete_B4(keyType, flag, appID, nodeID, algFlag, algMode, IV, blockdatalen, blockData);
                List<String> list = handerCommand(command);
                str.append(list.get(1));
                // With flag "1" the block's output is used as the next IV source; any other flag
                // keeps the input block as the source.
                if (flag.equals("1")) {
                    blockData = list.get(1);
                }
                // In mode "2" the next IV is the tail of that source block, algFlag times 16
                // characters: the last 16 characters for "1" and the last 32 for "2". Other modes
                // reuse the caller's IV for every block.
                if (algMode.equals("2")) {
                    IV = blockData.substring(blocksize * 2 - Integer.valueOf(algFlag) * 16, blocksize * 2);
                }
            }
            // The remainder is sent with its own byte length and the IV carried from the last full
            // block.
            if (lastDataLen != 0) {        //不为整数倍，处理剩余数据
                blockdatalen = String.valueOf(lastDataLen);
                String blockData = data.substring(blocksize * 2 * count, data.length());
                command = new Concrete_B4(keyType, flag, appID, nodeID, algFlag, algMode, IV, blockdatalen, blockData);
                List<String> list = handerCommand(command);
                str.append(list.get(1));
            }
            // The chunked path reports the caller's dataLen as the length, followed by all block
            // outputs joined in order.
            result.add(dataLen);
            result.add(str.toString());
            return result;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "flag = [" + flag + "], appID = [" + appID + "], nodeID = [" + nodeID + "], algFlag = [" + algFlag + "], algMode = [" + algMode + "], IV = [" + IV + "], dataLen = [" + dataLen + "], data = [" + data + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**
     * 密钥加密密文数据的转换
     *
     * @param decNodeApp 解密密钥应用标识
     * @param decNodeID  解密密钥ID
     * @param decKeyType 解密密钥类型
     * @param decAlgFlag 解密密钥算法标志
     * @param decAlgMode 解密密钥模式
     * @param encNodeApp 加密密钥应用标识
     * @param encNodeID  加密密钥ID
     * @param encKeyType 加密密钥类型
     * @param encAlgFlag 加密密钥算法标志
     * @param encAlgMode 加密密钥模式
     * @param decIV      解密初始向量
     * @param dataLen    数据长度
     * @param data       要转换的数据
     * @param encIV      加密初始向量
     * @return 数据长度 + 输出数据
     * @throws Exception
     */
    @Override
    public List<String> HSM_EncryptConvertData(String decNodeApp, String decNodeID, String decKeyType,
                                               String decAlgFlag, String decAlgMode, String encNodeApp,
                                               String encNodeID, String encKeyType, String encAlgFlag,
                                               String encAlgMode, String decIV, String dataLen, String data,
                                               String encIV) throws Exception {
        try {
            HSMCommandIC command = new Concrete_WO(decNodeApp, decNodeID, decKeyType, decAlgFlag,
                    decAlgMode, encNodeApp, encNodeID, encKeyType, encAlgFlag, encAlgMode, decIV,
                    dataLen, data, encIV);
            // The reply is sent with getResponseData(false) and parsed by the length-field layout
            // of handerCommand, written out inline.
            HSMResponseData respData = command.getResponseData(false);
            List<String> list = new ArrayList<String>();
            byte[] datas = respData.getData();
            byte[] errorCode = new byte[2];
            System.arraycopy(datas, 0, errorCode, 0, errorCode.length);
            int err = CommandUtil.byte2Int(errorCode);
            if (err != 0) {
                throw new CSMPResultException(respData.getErrorInfo(err));
            }
            byte[] outDataLen = new byte[4];
            System.arraycopy(datas, 2, outDataLen, 0, 4);
            // The data follows six bytes of status and length field; a reply of six bytes or fewer
            // is rejected with the raw bytes in the message.
            int datalen = datas.length - 6;
            if (datalen < 1) {
                throw new CSMPResultException("\ufffd\ufffd\ufffd\u0635\ufffd\ufffd\ufffd\ufffd\u032b\ufffd\u0323\ufffd" + new String(datas));
            }
            byte[] outData = new byte[datalen];
            System.arraycopy(datas, 6, outData, 0, datalen);
            list.add(new String(outDataLen));
            list.add(new String(outData));
            return list;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "decNodeApp = [" + decNodeApp + "], decNodeID = [" + decNodeID + "], decKeyType = [" + decKeyType + "], decAlgFlag = [" + decAlgFlag + "], decAlgMode = [" + decAlgMode + "], encNodeApp = [" + encNodeApp + "], encNodeID = [" + encNodeID + "], encKeyType = [" + encKeyType + "], encAlgFlag = [" + encAlgFlag + "], encAlgMode = [" + encAlgMode + "], decIV = [" + decIV + "], dataLen = [" + dataLen + "], data = [" + data + "], encIV = [" + encIV + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /*****************************************PIN相关命令*******************************************/

    /**
     * 校验PIN
     *
     * @param decKeyNodeApp  解密密钥应用标识
     * @param decKeyNodeID   解密密钥ID
     * @param decKeyAlgFlag  解密密钥算法标志
     * @param inPinFmt       PIN 数据块类型
     * @param inAccNum       主帐号
     * @param perIDLen       证件号长度
     * @param perID          证件号
     * @param perPhoneNumLen 电话号码长度
     * @param perPhoneNum    电话号码
     * @param perBirthDayLen 生日长度
     * @param perBirthDay    生日
     * @param inPinBlockLen  PIN密文长度
     * @param inPinBlock     PIN密文
     * @return 校验结果标志
     * @throws Exception
     */
    @Override
    public List<String> HSM_CheckPIN(String decKeyNodeApp, String decKeyNodeID, String decKeyAlgFlag, String inPinFmt,
                                     String inAccNum, String perIDLen, String perID, String perPhoneNumLen, String perPhoneNum,
                                     String perBirthDayLen, String perBirthDay, String inPinBlockLen, String inPinBlock) throws Exception {
        try {
            HSMCommandIC command = new Concrete_3O(decKeyNodeApp, decKeyNodeID, decKeyAlgFlag, inPinFmt, inAccNum,
                    perIDLen, perID, perPhoneNumLen, perPhoneNum, perBirthDayLen, perBirthDay, inPinBlockLen,
                    inPinBlock);
            List<String> list = new ArrayList<String>();
            HSMResponseData respData = command.getResponseData();
            byte[] data = respData.getData();
            byte[] errorCode = new byte[2];
            System.arraycopy(data, 0, errorCode, 0, errorCode.length);
            int err = CommandUtil.byte2Int(errorCode);
            if (err != 0) {
                throw new CSMPResultException(respData.getErrorInfo(err));
            }
            // A successful reply must be exactly three bytes: the status plus one flag character.
            // Any other length is rejected even when the status is zero.
            if (data.length != 3){
                throw new CSMPResultException("\ufffd\ufffd\ufffd\u0635\ufffd\ufffd\ufffd\u0773\ufffd\ufffd\u0232\ufffd\ufffd\ufffd\u0237\ufffd\ufffd"+new String(data));
            }
            byte[] flag = new byte[1];
            // The flag character is returned as it is and is not interpreted here.
            System.arraycopy(data, 2, flag, 0, 1);
            list.add(new String(flag));
            return list;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "decKeyNodeApp = [" + decKeyNodeApp + "], decKeyNodeID = [" + decKeyNodeID + "], decKeyAlgFlag = [" + decKeyAlgFlag + "], inPinFmt = [" + inPinFmt + "], inAccNum = [" + inAccNum + "], perIDLen = [" + perIDLen + "]" + "], perID = [" + perID + "], perPhoneNumLen = [" + perPhoneNumLen + "]" + "], perPhoneNum = [" + perPhoneNum + "], perBirthDayLen = [" + perBirthDayLen + "]" + "], perBirthDay = [" + perBirthDay + "]" + "], inPinBlockLen = [" + inPinBlockLen + "], inPinBlock = [" + inPinBlock + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**
     * 产生PIN
     *
     * @param appID      密钥存储区应用标识
     * @param nodeID     密钥存储节点ID
     * @param algFlag    算法标识
     * @param pan        主帐号
     * @param pinFmt     PIN数据块类型
     * @param pinLen     PIN长度
     * @return PIN
     */
    @Override
    public List<String> HSM_GenPIN(String appID, String nodeID, String algFlag, String pan, String pinFmt,
                                   String pinLen) throws Exception {
        try {
            HSMCommandIC command = new Concrete_34(appID, nodeID, algFlag, pan, pinFmt, pinLen);
            // Returns the single trimmed string from the reply of the 34 command.
            return handerCommand1(command);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "appID = [" + appID + "], nodeID = [" + nodeID + "], algFlag = [" + algFlag + "], pan = [" + pan + "], pinFmt = [" + pinFmt + "], pinLen = [" + pinLen + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**
     * 使用 ZPK 对一个 PIN 进行解密
     *
     * @param appID    密钥存储区应用标识
     * @param nodeID   密钥存储节点ID
     * @param algFlag  算法标识
     * @param pinBlock PIN密文
     * @param pan      主帐号
     * @param pinFmt   PIN数据块类型
     * @return PIN长度、PIN
     */
    @Override
    public List<String> HSM_DecryptPIN(String appID, String nodeID, String algFlag, String pinBlock, String pan,
                                       String pinFmt) throws Exception {

        try {
            HSMCommandIC command = new Concrete_RU(appID, nodeID, algFlag, pinBlock, pan, pinFmt);
            List<String> list = new ArrayList<String>();
            HSMResponseData respData = command.getResponseData();
            byte[] data = respData.getData();
            byte[] errorCode = new byte[2];
            System.arraycopy(data, 0, errorCode, 0, errorCode.length);
            int err = CommandUtil.byte2Int(errorCode);
            if (err != 0) {
                throw new CSMPResultException(respData.getErrorInfo(err));
            }
            // Layout: status, a two-character PIN length, then the PIN. For example, a 10-byte
            // reply gives a length field at bytes 2 to 3 and a 6-byte PIN from offset 4.
            byte[] outDataLen = new byte[2];
            System.arraycopy(data, 2, outDataLen, 0, 2);
            int dataLen = data.length - 4;
            if (dataLen < 1) {
                throw new CSMPResultException("\ufffd\ufffd\ufffd\u0635\ufffd\ufffd\ufffd\ufffd\u032b\ufffd\u0323\ufffd" + new String(data));
            }
            byte[] outData = new byte[dataLen];
            System.arraycopy(data, 4, outData, 0, dataLen);
            list.add(new String(outDataLen));
            list.add(new String(outData));
            return list;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "appID = [" + appID + "], nodeID = [" + nodeID + "], algFlag = [" + algFlag + "], pinBlock = [" + pinBlock + "], pan = [" + pan + "], pinFmt = [" + pinFmt + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }


    /**
     * 为新 PIN 产生偏移值
     *
     * @param appID      密钥存储区应用标识
     * @param nodeID     密钥存储节点ID
     * @param pkNodeApp  PIN加密密钥的应用标识
     * @param pkNodeID   PIN加密密钥ID
     * @param algFlag    算法标识
     * @param pan        主帐号
     * @param pinBlock   PIN加密密钥加密的PIN密文
     * @param pinFmt     PIN数据块类型
     * @return
     * @throws Exception
     */
    @Override
    public List<String> HSM_GenerateOffset(String appID, String nodeID, String pkNodeApp, String pkNodeID,
                                           String algFlag, String pan, String pinBlock, String pinFmt) throws Exception {
        try {
            // Three calls run in order: the RU decrypt under appID and nodeID, then XA on the PIN
            // text, then DE under the pk key with the XA output.
            List<String> list = HSM_DecryptPIN(appID, nodeID, algFlag, pinBlock, pan, pinFmt);
            String pin = list.get(1);
            // XA is sent with getResponseData(false); its trimmed payload is the PIN form that DE
            // consumes.
            HSMCommandIC command = new Concrete_XA(algFlag, pan, pin);
            HSMResponseData respData = command.getResponseData(false);
            byte[] data = respData.getData();
            byte[] errorCode = new byte[2];
            System.arraycopy(data, 0, errorCode, 0, errorCode.length);
            int err = CommandUtil.byte2Int(errorCode);
            int outDataLen = data.length - 2;
            byte[] outData = new byte[outDataLen];
            if (err != 0) {
                throw new CSMPResultException(respData.getErrorInfo(err));
            }

            if(outDataLen<1){
                throw new CSMPResultException("\ufffd\ufffd\ufffd\u0635\ufffd\ufffd\ufffd\ufffd\u032b\ufffd\u0323\ufffd"+new String(data));
            }

            System.arraycopy(data, errorCode.length, outData, 0, outDataLen);
            String lmkPIN = new String(outData).trim();
            // DE receives the PIN's character count as an int, for example 6 for a six-character
            // PIN, together with the XA output, and its trimmed reply is the offset.
            command = new Concrete_DE(pkNodeApp, pkNodeID, algFlag, pin.length(), lmkPIN, pan, pinFmt);
            return handerCommand1(command);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "appID = [" + appID + "], nodeID = [" + nodeID + "], pkNodeApp = [" + pkNodeApp + "], pkNodeID = [" + pkNodeID + "], algFlag = [" + algFlag + "], pan = [" + pan + "], pinBlock = [" + pinBlock + "], pinFmt = [" + pinFmt + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**
     * 验证 PIN(偏移值)
     *
     * @param appID
     * @param nodeID
     * @param pkNodeApp 存储节点应用标识
     * @param pkNodeID 密钥存储节点ID
     * @param algFlag 算法运算标志 1或2
     * @param pan 主帐号
     * @param pinBlock
     * @param pinFmt
     * @param offset
     * @return
     * @throws Exception
     */
    @Override
    public List<String> HSM_VerifyPIN(String appID, String nodeID, String pkNodeApp, String pkNodeID, String algFlag,
                                      String pan, String pinBlock, String pinFmt, String offset) throws Exception {
        try {
            // A null or unsupported algFlag raises a plain Exception. The catch below turns it
            // into InputDataException with the same message, unlike HSM_SoftConvertPIN's flag
            // check, which throws CSMPResultException.
            if (null == algFlag) {
                throw new Exception("algFlag\ufffd\ufffd\u05b5\ufffd\ufffd\ufffd\ufffd\u03aa\ufffd\ufffd");
            } else if (algFlag.equals("1") || algFlag.equals("2")) {
            } else {
                throw new Exception("algFlag \ufffd\ufffd\ufffd\u0372\ufffd\ufffd\ufffd\u0237\ufffd\ufffd" + algFlag);
            }

            // "1" uses one Concrete_EA verification. "2" decrypts under appID/nodeID, passes the
            // result through Concrete_XA, then verifies with Concrete_3A under pkNodeApp/pkNodeID.
            if (algFlag.equals("1")) {
                HSMCommandIC command = new Concrete_EA(appID, nodeID, pkNodeApp, pkNodeID, algFlag, pan, pinBlock, pinFmt, offset);
                return handerVerifyCommand(command);
            } else {
                List<String> list = HSM_DecryptPIN(appID, nodeID, algFlag, pinBlock, pan, pinFmt);
                String pin = list.get(1);
                HSMCommandIC command = new Concrete_XA(algFlag, pan, pin);
                HSMResponseData respData = command.getResponseData(false);
                byte[] data = respData.getData();
                byte[] errorCode = new byte[2];
                System.arraycopy(data, 0, errorCode, 0, errorCode.length);
                int err = CommandUtil.byte2Int(errorCode);
                int outDataLen = data.length - 2;
                byte[] outData = new byte[outDataLen];
                if (err != 0) {
                    throw new CSMPResultException(respData.getErrorInfo(err));
                }

                if(outDataLen<1){
                    throw new CSMPResultException("\ufffd\ufffd\ufffd\u0635\ufffd\ufffd\ufffd\ufffd\u032b\ufffd\u0323\ufffd"+new String(data));
                }
                System.arraycopy(data, errorCode.length, outData, 0, outDataLen);
                String lmkPIN = new String(outData).trim();
                // 3A checks the caller's offset against the XA output and the PIN length. Success
                // returns "0", and any mismatch status is thrown as CSMPResultException.
                command = new Concrete_3A(pkNodeApp, pkNodeID, algFlag, pan, pin.length(), lmkPIN, pinFmt, offset);
                return handerVerifyCommand(command);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "appID = [" + appID + "], nodeID = [" + nodeID + "], pkNodeApp = [" + pkNodeApp + "], pkNodeID = [" + pkNodeID + "], algFlag = [" + algFlag + "], pan = [" + pan + "], pinBlock = [" + pinBlock + "], pinFmt = [" + pinFmt + "], offset = [" + offset + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**
     * 验证旧 PIN 后为新 PIN 产生偏移值
     *
     * @param appID
     * @param nodeID
     * @param pkNodeApp 存储节点应用标识
     * @param pkNodeID 密钥存储节点ID
     * @param algFlag 算法标志
     * @param pan 主帐号
     * @param oldPinBlock
     * @param newPinBlock
     * @param pinFmt
     * @param oldOffset
     * @return
     * @throws Exception
     */
    @Override
    public List<String> HSM_ChangePIN(String appID, String nodeID, String pkNodeApp, String pkNodeID, String algFlag, String pan, String oldPinBlock, String newPinBlock,
                                      String pinFmt, String oldOffset) throws Exception {
        try {
            // The old PIN is verified first, and a failed verification throws before a new offset
            // is produced. The "0" it returns is not kept, because reaching the next line already
            // means success.
            HSM_VerifyPIN(appID, nodeID, pkNodeApp, pkNodeID, algFlag, pan, oldPinBlock, pinFmt, oldOffset).get(0);
            // The new offset comes from HSM_GenerateOffset on the new PIN block under the same
            // keys, format and account. Errors are logged in the inner method and again here.
            return HSM_GenerateOffset(appID, nodeID, pkNodeApp, pkNodeID, algFlag, pan, newPinBlock, pinFmt);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "appID = [" + appID + "], nodeID = [" + nodeID + "], pkNodeApp = [" + pkNodeApp + "], pkNodeID = [" + pkNodeID + "], algFlag = [" + algFlag + "], pan = [" + pan + "], oldPinBlock = [" + oldPinBlock + "], newPinBlock = [" + newPinBlock + "], pinFmt = [" + pinFmt + ",oldOffset = [" + oldOffset + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }


    /**
     * 计算一个SM3的HASH
     *
     * @param dataLen
     * @param data
     * @return
     * @throws Exception
     */
    @Override
    public List<String> HSM_GenSM3Hash(String dataLen, String data) throws Exception {

        try {
            HSMCommandIC command = new Concrete_GM(dataLen, data);
            List<String> list = new ArrayList<String>();
            HSMResponseData respData = command.getResponseData();
            byte[] data1 = respData.getData();
            byte[] errorCode = new byte[2];
            System.arraycopy(data1, 0, errorCode, 0, errorCode.length);
            int err = CommandUtil.byte2Int(errorCode);
            if (err != 0) {
                throw new CSMPResultException(respData.getErrorInfo(err));
            }
            // Same layout as HSM_DecryptPIN: a two-character length field after the status, then
            // the hash text to the end of the reply.
            byte[] outDataLen = new byte[2];
            System.arraycopy(data1, 2, outDataLen, 0, 2);
            int dataLen1 = data1.length - 4;
            if (dataLen1 < 1) {
                throw new CSMPResultException("\ufffd\ufffd\ufffd\u0635\ufffd\ufffd\ufffd\ufffd\u032b\ufffd\u0323\ufffd" + new String(data1));
            }
            byte[] outData = new byte[dataLen1];
            System.arraycopy(data1, 4, outData, 0, dataLen1);
            list.add(new String(outDataLen));
            list.add(new String(outData));
            return list;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "dataLen = [" + dataLen + "], data = [" + data + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /*****************************************SM2相关命令*******************************************/

    /**
     * 生成一个SM2 密钥并存储
     *
     * @param nodeApp SM2密钥在HSM中存储应用标识
     * @param nodeId SM2密钥在HSM中存储节点ID
     * @param pkFormat 输出的公钥格式类型
     * @return 公钥
     */
    @Override
    public String HSM_GenECCKey(String nodeApp, String nodeId, int pkFormat) throws Exception {

        try {
            // The UO command takes no arguments; nodeApp and nodeId are used only by the store
            // step that follows.
            HSMCommandIC command = new Concrete_UO();
            HSMResponseData respData = command.getResponseData();
            byte[] data = respData.getData();
            byte[] errorCode = new byte[2];
            System.arraycopy(data, 0, errorCode, 0, errorCode.length);
            int err = CommandUtil.byte2Int(errorCode);
            if (err != 0) {
                throw new CSMPResultException(respData.getErrorInfo(err));
            }
            byte[] keyLenBuf = new byte[4];
            System.arraycopy(data, 2, keyLenBuf, 0, 4);
            // The reply carries a four-digit decimal length field at bytes 2 to 5. That many bytes
            // are skipped before the key pair.
            int keyLen = Integer.parseInt(new String(keyLenBuf));
            byte[] pk = new byte[64];
            // Worked case: a length field of "0032" puts the 64-byte public key at offsets 38 to
            // 101 and the 32-byte private key at 102 to 133.
            System.arraycopy(data, 6 + keyLen, pk, 0, 64);
            byte[] sk = new byte[32];
            System.arraycopy(data, 70 + keyLen, sk, 0, 32);
            // Both keys are written to the store as hex text under nodeApp and nodeId with the
            // label "SM2".
            command = new Concrete_WK_Write_Asym_key(nodeApp, nodeId, CommandUtil.binary2hex(pk).getBytes(), CommandUtil.binary2hex(sk).getBytes(), "SM2");
            boolean hasStored = handerStoreCommand(command);
            // The public key is returned only after a successful store. A failed store throws
            // CSMPResultException even though the key pair was generated.
            if (hasStored) {
                return CommandUtil.binary2hex(CommandUtil.convertSm2PublicKey(pkFormat, pk));
            } else {
                throw new CSMPResultException("save asym key to db fail");
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "nodeApp = ["+nodeApp+"], nodeId = ["+nodeId+"], pkFormat = [" + pkFormat + "], pkFormat";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**
     * Reads the key stored under nodeApp and nodeId with getResponseData(). Unlike HSM_GenECCKey's
     * reply, this one has no length field, so the public key starts directly after the status.
     */
    @Override
    public String HSM_ExportECCPK(String nodeApp, String nodeId, int pkFormat) throws Exception{
        try {
            // Returns the 64-byte public key after the error code, reshaped by pkFormat, in hex.
            HSMCommandIC command = new Concrete_ReadAsymKey(nodeApp, nodeId);
            HSMResponseData respData = command.getResponseData();
            byte[] data = respData.getData();
            byte[] errorCode = new byte[2];
            System.arraycopy(data, 0, errorCode, 0, errorCode.length);
            int err = CommandUtil.byte2Int(errorCode);
            if (err != 0) {
                throw new CSMPResultException(respData.getErrorInfo(err));
            }
            byte[] pk = new byte[64];
            // A reply shorter than 66 bytes makes this copy throw, which surfaces as
            // InputDataException.
            System.arraycopy(data, 2, pk, 0, 64);
            return CommandUtil.binary2hex(CommandUtil.convertSm2PublicKey(pkFormat, pk));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "nodeApp = ["+nodeApp+"], nodeId = ["+nodeId+"], pkFormat = [" + pkFormat + "], pkFormat";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**
     *导入SM2保护的密钥并存储
     *
     * @param sm2NodeApp SM2 私钥的应用标识
     * @param sm2NodeId  SM2 私钥的密钥ID
     * @param encNodeApp 导入密钥的应用标识
     * @param encNodeId  导入密钥的密钥ID
     * @param cipherEnc 通过 SM2 公钥加密的密钥密文
     * @param enckeyType 导入的密钥类型
     * @param enckeyScheme 导入密钥的方案类型
     * @param winOpt
     * @param enckeyCKV 密钥校验值
     * @return 成功：第0个 enckeyByLMK 第1个 enckeyCKV
     * @throws Exception
     */
    @Override
    public List<String> HSM_ImportKeyBySM2(String sm2NodeApp, String sm2NodeId, String encNodeApp, String encNodeId,
                                           String cipherEnc, String enckeyType, String enckeyScheme, String winOpt, String enckeyCKV) throws Exception {
        List<String> list = new ArrayList<String>();
        try {
            HSMCommandIC command = new Concrete_3S(sm2NodeApp, sm2NodeId, encNodeApp, encNodeId, enckeyScheme, enckeyType, cipherEnc, enckeyCKV, true, winOpt);
            // The 3S command is built with the flag true and the caller's CKV and is sent with
            // getResponseData(true). A successful reply holds the status, a one-character scheme,
            // the key under LMK and its check value.
            HSMResponseData respData = command.getResponseData(true);
            byte[] data = respData.getData();
            String algFlag = "2";
            byte[] errorCode = new byte[2];
            System.arraycopy(data, 0, errorCode, 0, errorCode.length);
            int err = CommandUtil.byte2Int(errorCode);
            if (err != 0) {
                throw new CSMPResultException(respData.getErrorInfo(err));
            }
            byte[] scheme = new byte[1];
            System.arraycopy(data, 2, scheme, 0, 1);
            // The key length follows the returned scheme character: "S" or "X" gives 32, "Y" gives
            // 48, and any other character gives 16.
            int keyByLmkLen = 16;
            if (new String(scheme).equals("S") || new String(scheme).equals("X")) {
                keyByLmkLen = keyByLmkLen * 2;
            } else if (new String(scheme).equals("Y")) {
                keyByLmkLen = keyByLmkLen * 3;
            }
            byte[] kekByLmk = new byte[keyByLmkLen];
            System.arraycopy(data, 3, kekByLmk, 0, keyByLmkLen);
            list.add(new String(kekByLmk));
            // The check value length follows the caller's enckeyScheme, not the returned scheme.
            // With "S" on both sides, the key is read from bytes 3 to 34 and the 32-byte check
            // value from 35 to 66.
            int keyCKVLen = enckeyScheme.equals("S") ? 32 : 16;
            // The store's algFlag is derived from the check value length: 32 gives "2", and 16
            // gives "1".
            algFlag = keyCKVLen == 32 ? "2" : "1";
            byte[] kekCKV = new byte[keyCKVLen];
            System.arraycopy(data, 3 + keyByLmkLen, kekCKV, 0, keyCKVLen);
            list.add(new String(kekCKV));
            // The store receives the scheme character in front of the key and a fixed "1" where
            // winOpt would go. A failed store is logged by handerStoreCommand and the list is
            // still returned.
            command = new Concrete_WK(encNodeApp, encNodeId, enckeyType, new String(scheme) + new String(kekByLmk), new String(kekCKV), algFlag, "1");
            handerStoreCommand(command);
            return list;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "sm2NodeApp = [" + sm2NodeApp + "], sm2NodeId = [" + sm2NodeId + "], encNodeApp = [" + encNodeApp + "], encNodeId = [" + encNodeId + "], enckeyScheme = [" + enckeyScheme + "], enckeyType = [" + enckeyType + "], cipherEnc = [" + cipherEnc + "], enckeyCKV = [" + enckeyCKV + "], winOpt = [" + winOpt + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**
     * 生成HMAC值，数据按1024字节分块计算
     * @param nodeApp
     * @param nodeId
     * @param algFlag 算法标识
     * @param keyType 密钥类型
     * @param hmacAlg HMAC算法
     * @param inData
     * @throws Exception
     * @return
     */
    @Override
    public String HSM_GenHMAC(String nodeApp, String nodeId, String algFlag,String keyType, String hmacAlg, String inData) throws Exception {
        try {
            // inData is hex text, turned into bytes and cut into 1024-byte pieces. The HMAC then
            // runs as init, one update per piece in order, and a final step, each passing on the
            // context from the previous reply.
            byte[][] blockDataList = CommandUtil.dataPacketed(CommandUtil.hexString2Bytes(inData), DIGIT_1024);
            byte[] hmacValue = null;
            // Init is sent with getResponseData(true) and uses the key stored under nodeApp and
            // nodeId; later steps are sent with getResponseData(false).
            HSMCommandIC command =  new Concrete_QM(algFlag, hmacAlg, nodeApp, nodeId,keyType);
            HSMResponseData respData = command.getResponseData(true);
            byte[] data = respData.getData();
            byte[] errorCode = new byte[2];
            System.arraycopy(data, 0, errorCode, 0, errorCode.length);
            int err = CommandUtil.byte2Int(errorCode);
            if (err != 0) {
                throw new CSMPResultException(respData.getErrorInfo(err));
            }
            byte[] contextLenBuf = new byte[4];
            System.arraycopy(data, 2, contextLenBuf, 0, 4);
            // The four-digit field is doubled to get the number of context bytes copied; for
            // example, "0050" copies 100 bytes starting at offset 6.
            int contextLen = Integer.parseInt(new String(contextLenBuf)) * 2;
            byte[] tmp = new byte[contextLen];
            System.arraycopy(data, 6, tmp, 0, contextLen);
            byte[] context = tmp;
            // Each update replaces the context with the one the HSM sends back. Reordering or
            // skipping a piece changes the result.
            for (byte[] blockData : blockDataList) {
                HSMCommandIC commandQO = new Concrete_QO(context, blockData, nodeApp, nodeId);
                HSMResponseData responseData = commandQO.getResponseData(false);
                byte[] replyData = responseData.getData();
                byte[] errCode = new byte[2];
                System.arraycopy(replyData, 0, errCode, 0, errCode.length);
                int errCodeInt = CommandUtil.byte2Int(errCode);
                if (errCodeInt != 0) {
                    throw new CSMPResultException(responseData.getErrorInfo(errCodeInt));
                }
                byte[] contextLenBuf1 = new byte[4];
                System.arraycopy(replyData, 2, contextLenBuf1, 0, 4);
                int contextLen1 = Integer.parseInt(new String(contextLenBuf1)) * 2;
                byte[] tmp1 = new byte[contextLen1];
                System.arraycopy(replyData, 6, tmp1, 0, contextLen1);
                context = tmp1;
            }
            // The final command takes only the last context. Its reply carries a four-digit length
            // field, which is doubled to get the number of bytes returned as the HMAC string.
            HSMCommandIC commandQQ = new Concrete_QQ(context, nodeApp, nodeId);
            HSMResponseData responseData = commandQQ.getResponseData(false);
            byte[] replyData = responseData.getData();
            byte[] errCode = new byte[2];
            System.arraycopy(replyData, 0, errCode, 0, errCode.length);
            int errCodeInt = CommandUtil.byte2Int(errCode);
            if (errCodeInt != 0) {
                throw new CSMPResultException(responseData.getErrorInfo(errCodeInt));
            }
            byte[] hmacDataLenBuf = new byte[4];
            System.arraycopy(replyData, 2, hmacDataLenBuf, 0, 4);
            int hmacDataLen = Integer.parseInt(new String(hmacDataLenBuf)) * 2;
            hmacValue = new byte[hmacDataLen];
            System.arraycopy(replyData, 6, hmacValue, 0, hmacDataLen);
            return new String(hmacValue);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "nodeApp = [" + nodeApp + "], nodeId = [" + nodeId + "], algFlag = [" + algFlag + "], keyType = [" + keyType + "], hmacAlg = [" + hmacAlg + "], inData = [" + inData + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**
     * 使用hsm生成的sm2 公钥加密数据
     * @param nodeApp
     * @param nodeID
     * @param inData
     * @return
     * @throws Exception
     */
    @Override
    public String HSM_SM2PubKeyEncryptData(String nodeApp,String nodeID,String inData) throws Exception{
        byte[] errorCode = new byte[2];
        try {
            // The five-argument UU form is given "99" and an empty string along with the stored
            // key's node, and it is sent with getResponseData(true).
            HSMCommandIC command=new Concrete_UU("99", "",nodeApp, nodeID, inData);
            HSMResponseData respData = command.getResponseData(true);
            byte[] data = respData.getData();
            System.arraycopy(data, 0, errorCode, 0, errorCode.length);
            int err = CommandUtil.byte2Int(errorCode);
            if (err != 0) {
                throw new CSMPResultException(respData.getErrorInfo(err));
            }else{
                byte[] dataLenByte=new byte[4];
                System.arraycopy(data, errorCode.length, dataLenByte, 0, dataLenByte.length);
                String dataLenStr=new String(dataLenByte);
                // The four-digit decimal field counts raw bytes of ciphertext, which are returned
                // at two characters each; for example, "0113" gives 113 bytes and 226 characters.
                // A reply shorter than 6 plus that count throws an index exception.
                int dataLen=new Integer(dataLenStr);
                byte[] outData = new byte[dataLen];
                System.arraycopy(data, errorCode.length+dataLenByte.length, outData, 0, dataLen);
                byte[] result = new byte[dataLen * 2];
                DataConvert.hex2Str(outData, dataLen, result);
                return new String(result);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "keyIndex = [99],nodeApp = [" + nodeApp + "], nodeID = [" + nodeID + "], inData = [" + inData + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**
     * 使用外部公钥加密数据
     * @param publicKey
     * @param inData
     * @return
     * @throws Exception
     */
    @Override
    public String HSM_SM2ExternalEncrypt(String publicKey,String inData) throws Exception{
        byte[] errorCode = new byte[2];
        try {
            // The two-argument UU form encrypts with the caller's public key instead of a stored
            // one and is sent with getResponseData(false). The reply is parsed like
            // HSM_SM2PubKeyEncryptData.
            HSMCommandIC command=new Concrete_UU(inData,publicKey);
            HSMResponseData respData = command.getResponseData(false);
            byte[] data = respData.getData();
            System.arraycopy(data, 0, errorCode, 0, errorCode.length);
            int err = CommandUtil.byte2Int(errorCode);
            if (err != 0) {
                throw new CSMPResultException(respData.getErrorInfo(err));
            }else{
                byte[] dataLenByte=new byte[4];
                System.arraycopy(data, errorCode.length, dataLenByte, 0, dataLenByte.length);
                String dataLenStr=new String(dataLenByte);
                int dataLen=new Integer(dataLenStr);
                byte[] outData = new byte[dataLen];
                System.arraycopy(data, errorCode.length+dataLenByte.length, outData, 0, dataLen);
                byte[] result = new byte[dataLen * 2];
                DataConvert.hex2Str(outData, dataLen, result);
                return new String(result);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "publicKey = [" + publicKey + "], inData = [" + inData + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**
     * 使用hsm的sm2 私钥解密数据
     * @param nodeApp
     * @param nodeID
     * @param cipherData
     * @return
     * @throws Exception
     */
    @Override
    public String HSM_SM2PriKeyDecryptData(String nodeApp,String nodeID,String cipherData) throws Exception{
        try {
            // Decryption uses the private key stored under nodeApp and nodeID. The reply is parsed
            // the same way: a four-digit byte count, then the plaintext returned at two characters
            // per byte.
            HSMCommandIC command=new Concrete_UW(null, "", nodeApp, nodeID, cipherData);
            HSMResponseData respData = command.getResponseData(true);
            byte[] data = respData.getData();
            byte[] errorCode = new byte[2];
            System.arraycopy(data, 0, errorCode, 0, errorCode.length);
            int err = CommandUtil.byte2Int(errorCode);
            if (err != 0) {
                throw new CSMPResultException(respData.getErrorInfo(err));
            }else{
                byte[] dataLenByte=new byte[4];
                System.arraycopy(data, errorCode.length, dataLenByte, 0, dataLenByte.length);
                String dataLenStr=new String(dataLenByte);
                int dataLen=new Integer(dataLenStr);
                byte[] outData = new byte[dataLen];
                System.arraycopy(data, errorCode.length+dataLenByte.length, outData, 0, dataLen);
                byte[] result = new byte[dataLen * 2];
                DataConvert.hex2Str(outData, dataLen, result);
                return new String(result);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "keyIndex = [99], nodeApp = [" + nodeApp + "], nodeID = [" + nodeID + "], inData = [" + cipherData + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**
     * 使用hsm sm2 签名
     * @param nodeApp
     * @param nodeID
     * @param hashFlag 是否对待签名数据做HASH运算
     * @param userId
     * @param inData
     * @return
     * @throws Exception
     */
    @Override
    public String HSM_SM2Sign(String nodeApp,String nodeID,int hashFlag,String userId,String inData) throws Exception{
        try {
            // The hashFlag int is passed to UQ as its decimal string, for example 1 becomes "1".
            HSMCommandIC command = new Concrete_UQ(null, nodeApp, nodeID, inData, userId, String.valueOf(hashFlag));
            HSMResponseData respData = command.getResponseData(true);
            byte[] data = respData.getData();
            byte[] errorCode = new byte[2];
            System.arraycopy(data, 0, errorCode, 0, errorCode.length);
            int err = CommandUtil.byte2Int(errorCode);
            if (err != 0) {
                throw new CSMPResultException(respData.getErrorInfo(err));
            } else {
                // The signature is the fixed 64 bytes after the status, with no length field,
                // converted by CommandUtil.binary2hex.
                byte[] result = new byte[64];
                System.arraycopy(data, errorCode.length, result, 0, 64);
                return CommandUtil.binary2hex(result);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "nodeApp = [" + nodeApp + "], nodeID = [" + nodeID+ "],inData = [" + inData + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**
     * 使用hsm sm2验签
     * @param nodeApp
     * @param nodeID
     * @param hashFlag 是否对待签名数据做HASH运算
     * @param userId
     * @param inData
     * @param signature
     * @return
     * @throws Exception
     */
    @Override
    public boolean HSM_SM2Verify(String nodeApp,String nodeID,int hashFlag,String userId,String inData,String signature)
            throws Exception{
        try {
            HSMCommandIC command = new Concrete_US(null, nodeApp, nodeID, inData, signature,userId, String.valueOf(hashFlag),
                    null);
            HSMResponseData respData = command.getResponseData(true);
            byte[] data = respData.getData();
            byte[] errorCode = new byte[2];
            System.arraycopy(data, 0, errorCode, 0, errorCode.length);
            int err = CommandUtil.byte2Int(errorCode);
            // Any nonzero status gives false, whatever its cause, and no CSMPResultException is
            // raised. Only failures while building, sending or reading the reply throw.
            return err == 0;

        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "nodeApp = [" + nodeApp + "], nodeID = [" + nodeID+ "],inData = [" + inData + "], signature = [" + signature + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**
     * Verifies with a caller-supplied public key given as hex. It is turned into bytes and sent
     * with getResponseData(false), and any nonzero status returns false, as in HSM_SM2Verify.
     */
    @Override
    public boolean SM2ExternalVerify(String publicKey,int hashFlag,String userId,String inData,String signature)throws Exception{
        try {
            byte[] pk = CommandUtil.hexString2Bytes(publicKey);
            HSMCommandIC command = new Concrete_US(inData, signature, userId, String.valueOf(hashFlag), pk);
            HSMResponseData respData = command.getResponseData(false);
            byte[] data = respData.getData();
            byte[] errorCode = new byte[2];
            System.arraycopy(data, 0, errorCode, 0, errorCode.length);
            int err = CommandUtil.byte2Int(errorCode);
            return err == 0;

        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "publicKey = [" + publicKey + "],,inData = [" + inData + "], signature = [" + signature + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }

    }

    /**
     * 使用hsm rsa公钥加密数据
     * @param nodeApp
     * @param nodeID
     * @param paddingMode 填充类型
     * @param inData
     * @return
     * @throws Exception
     */
    @Override
    public String HSM_RSAPubKeyEncryptData(String nodeApp,String nodeID,String paddingMode,String inData) throws Exception{
        try {
            // RSA encryption with the key stored under nodeApp and nodeID, sent with
            // getResponseData(true). The reply is parsed like the SM2 methods: a four-digit byte
            // count, then the ciphertext at two characters per byte.
            HSMCommandIC command=new Concrete_UK(paddingMode, nodeApp, nodeID, inData);
            HSMResponseData respData = command.getResponseData(true);
            byte[] data = respData.getData();
            byte[] errorCode = new byte[2];
            System.arraycopy(data, 0, errorCode, 0, errorCode.length);
            int err = CommandUtil.byte2Int(errorCode);
            if (err != 0) {
                throw new CSMPResultException(respData.getErrorInfo(err));
            }else{
                byte[] dataLenByte=new byte[4];
                System.arraycopy(data, errorCode.length, dataLenByte, 0, dataLenByte.length);
                String dataLenStr=new String(dataLenByte);
                int dataLen=new Integer(dataLenStr);
                byte[] outData = new byte[dataLen];
                System.arraycopy(data, errorCode.length+dataLenByte.length, outData, 0, dataLen);
                byte[] result = new byte[dataLen * 2];
                DataConvert.hex2Str(outData, dataLen, result);
                return new String(result);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "paddingMode = ["+paddingMode+"], nodeApp = [" + nodeApp + "], nodeID = [" + nodeID + "], inData = [" + inData + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**
     * 使用hsm rsa 解密数据
     * @param nodeApp
     * @param nodeID
     * @param paddingMode 填充类型
     * @param cipher
     * @return
     * @throws Exception
     */
    @Override
    public String HSM_RSAInternalDecrypt(String nodeApp,String nodeID,String paddingMode,String cipher) throws Exception{
        try {
            // Same request form and reply parsing as HSM_RSAPubKeyEncryptData, using the UM
            // command on the cipher text.
            HSMCommandIC command=new Concrete_UM(paddingMode, nodeApp, nodeID, cipher);
            HSMResponseData respData = command.getResponseData(true);
            byte[] data = respData.getData();
            byte[] errorCode = new byte[2];
            System.arraycopy(data, 0, errorCode, 0, errorCode.length);
            int err = CommandUtil.byte2Int(errorCode);
            if (err != 0) {
                throw new CSMPResultException(respData.getErrorInfo(err));
            }else{
                byte[] dataLenByte=new byte[4];
                System.arraycopy(data, errorCode.length, dataLenByte, 0, dataLenByte.length);
                String dataLenStr=new String(dataLenByte);
                int dataLen=new Integer(dataLenStr);
                byte[] outData = new byte[dataLen];
                System.arraycopy(data, errorCode.length+dataLenByte.length, outData, 0, dataLen);
                byte[] result = new byte[dataLen * 2];
                DataConvert.hex2Str(outData, dataLen, result);
                return new String(result);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "paddingMode, = ["+paddingMode+"], nodeApp = [" + nodeApp + "], nodeID = [" + nodeID + "], inData = [" + cipher + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**************************************Sm4专用接口********************************************/
    @Override
    public String HSM_GenSm4Key() throws Exception{
        // Returns the random output for the length argument "16" as text, which becomes the key
        // value for the Sm4 methods.
        return HSM_GenRandomData("16").get(0);
    }
    /**
     * A key of exactly 32 characters gets the scheme "S" put in front, so "S" followed by 32
     * characters makes 33; keys of any other length are passed as given. Data over 1024 bytes is
     * processed in chained blocks as in HSM_EncryptDecryptData.
     */
    @Override
    public String HSM_EncDecWithSm4Key(String encDecFlag, String sm4Key, String algMode, String IV,String inData) throws Exception{
        try {
            //32位密钥补上SM4方案标识
            if(sm4Key.length()==32){
                sm4Key="S"+sm4Key;
            }
            // The length is derived from the hex text, so inData must have an even number of
            // characters; for example, 4100 characters become 2050 bytes.
            String inDataLen = String.valueOf(inData.length()/2);
            HSMCommandIC command = new Concrete_B4(encDecFlag, algMode, IV, inDataLen, inData, sm4Key);
            int dataLength = Integer.valueOf(inDataLen);
            int blockSize = DIGIT_1024;
            int count = dataLength / blockSize;
            int lastDataLen = dataLength % blockSize;
            // Every call uses handerCommand with hasToken false, and only the data part at index 1
            // is kept, so the result never includes a length field.
            if (count == 0 || (count == 1 && lastDataLen == 0)) {
                return handerCommand(command,false).get(1);
            }
            StringBuilder str = new StringBuilder();
            String blockdatalen = String.valueOf(blockSize);
            for (int i = 0; i < count; i++) {
                int begin = blockSize * 2 * i;
                String blockData = inData.substring(begin, begin + blockSize * 2);
                command = new Concrete_B4(encDecFlag, algMode, IV, blockdatalen, blockData, sm4Key);
                List<String> list = handerCommand(command,false);
                str.append(list.get(1));
                if (encDecFlag.equals("1")) {
                    blockData = list.get(1);
                }
                if (algMode.equals("2")) {
                    // Unlike HSM_EncryptDecryptData, the chained IV is always the last 32
                    // characters of the source block, characters 2016 to 2047, whatever the
                    // algorithm.
                    IV = blockData.substring(blockSize * 2 - 32, blockSize * 2);
                }
            }
            if (lastDataLen != 0) {        //不为整数倍，处理剩余数据
                blockdatalen = String.valueOf(lastDataLen);
                String blockData = inData.substring(blockSize * 2 * count, inData.length());
                command = new Concrete_B4(encDecFlag, algMode, IV, blockdatalen, blockData, sm4Key);
                List<String> list = handerCommand(command,false);
                str.append(list.get(1));
            }

            // Returns the block outputs joined in order, without the length element that
            // HSM_EncryptDecryptData adds.
            return str.toString();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "encDecFlag = [" + encDecFlag + "], sm4Key = [" + sm4Key + "], algMode = ["
                    + algMode + "], IV = [" + IV + "], algMode = [" + algMode + "], IV = [" + IV
                    + "], inData = [" + inData + "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**
     * Imports the key cipher under the SM2 key and then encrypts or decrypts with the resulting
     * key. importKeyBySm2 returns the key without its scheme character, so a 32-character key gets
     * "S" added inside HSM_EncDecWithSm4Key.
     */
    @Override
    public String HSM_EncDecDataWithKeyCipher(String encOrDec, String sm2NodeApp, String sm2NodeID, String keyCipher, String data,String algFlag,String algMode,String IV) throws Exception{
        try {
            //将SM4密钥密文通过SM2私钥转换为LMK保护
            String keyByLmk = importKeyBySm2(sm2NodeApp, sm2NodeID, keyCipher);
            //使用SM4密钥加解密数据
            return HSM_EncDecWithSm4Key(encOrDec,keyByLmk,algMode,IV,data);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "encOrDec = [" + encOrDec + "], sm2NodeApp = [" + sm2NodeApp + "], sm2NodeID = ["
                    + sm2NodeID + "], keyCipher = [" + keyCipher + "], data = [" + data+"],algFlag=["+algFlag+"],algMode=["+algMode
                    +"], data = [" + IV+ "]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    @Override
    public String HSM_GenHmacWithKeyCipher(String sm2NodeApp, String sm2NodeID,String keyCipher, String inData,String hmacAlgType) throws Exception{
        try {
            //将SM4密钥密文通过SM2私钥转换为LMK保护
            String keyByLmk = importKeyBySm2(sm2NodeApp, sm2NodeID, keyCipher);
            // Here the scheme "S" is always put in front, whatever the key's length.
            keyByLmk="S"+keyByLmk;
            byte[][] blockDataList = CommandUtil.dataPacketed(CommandUtil.hexString2Bytes(inData), DIGIT_1024);
            // Init uses the four-argument QM form, which takes the key value itself instead of a
            // stored node, and is sent with getResponseData(false).
            HSMCommandIC command =  new Concrete_QM("2", hmacAlgType, "3", keyByLmk);
            HSMResponseData respData = command.getResponseData(false);
            byte[] data = respData.getData();
            byte[] errorCode = new byte[2];
            System.arraycopy(data, 0, errorCode, 0, errorCode.length);
            int err = CommandUtil.byte2Int(errorCode);
            if (err != 0) {
                throw new CSMPResultException(respData.getErrorInfo(err));
            }
            byte[] contextLenBuf = new byte[4];
            System.arraycopy(data, 2, contextLenBuf, 0, 4);
            int contextLen = Integer.parseInt(new String(contextLenBuf)) * 2;
            byte[] tmp = new byte[contextLen];
            System.arraycopy(data, 6, tmp, 0, contextLen);
            byte[] context = tmp;
            for (byte[] blockData : blockDataList) {
                // Updates and the final step pass empty node strings, because the key is already
                // carried in the context from init.
                HSMCommandIC commandQO = new Concrete_QO(context, blockData, "", "");
                HSMResponseData responseData = commandQO.getResponseData(false);
                byte[] replyData = responseData.getData();
                byte[] errCode = new byte[2];
                System.arraycopy(replyData, 0, errCode, 0, errCode.length);
                int errCodeInt = CommandUtil.byte2Int(errCode);
                if (errCodeInt != 0) {
                    throw new CSMPResultException(responseData.getErrorInfo(errCodeInt));
                }
                byte[] contextLenBuf1 = new byte[4];
                System.arraycopy(replyData, 2, contextLenBuf1, 0, 4);
                int contextLen1 = Integer.parseInt(new String(contextLenBuf1)) * 2;
                byte[] tmp1 = new byte[contextLen1];
                System.arraycopy(replyData, 6, tmp1, 0, contextLen1);
                context = tmp1;
            }
            HSMCommandIC commandQQ = new Concrete_QQ(context,"", "");
            HSMResponseData responseData = commandQQ.getResponseData(false);
            byte[] replyData = responseData.getData();
            byte[] errCode = new byte[2];
            System.arraycopy(replyData, 0, errCode, 0, errCode.length);
            int errCodeInt = CommandUtil.byte2Int(errCode);
            if (errCodeInt != 0) {
                throw new CSMPResultException(responseData.getErrorInfo(errCodeInt));
            }
            byte[] hmacDataLenBuf = new byte[4];
            System.arraycopy(replyData, 2, hmacDataLenBuf, 0, 4);
            int hmacDataLen = Integer.parseInt(new String(hmacDataLenBuf)) * 2;
            byte[] hmacValue = new byte[hmacDataLen];
            System.arraycopy(replyData, 6, hmacValue, 0, hmacDataLen);
            return new String(hmacValue);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            String inputPara = "sm2NodeApp = ["+sm2NodeApp+"], sm2NodeID = ["+sm2NodeID+"], keyCipher = ["+keyCipher+"], inData = ["+inData+"], hmacAlgType = ["+hmacAlgType+"]";
            logger.error("input data:\n" + inputPara + "\n" + e.getMessage(), e);
            if (e instanceof CSMPResultException) throw e;
            throw new InputDataException(e.getMessage());
        }
    }

    /**
     * Shared by the two KeyCipher methods. It runs the 3S import without storing and returns only
     * the key under LMK, without its scheme character or check value.
     */
    private String importKeyBySm2(String sm2NodeApp, String sm2NodeID, String keyCipher) throws Exception{
        // The request gives empty target nodes, the scheme "S", type "2", no check value, the flag
        // false and "1", and is sent with getResponseData(true).
        HSMCommandIC command = new Concrete_3S(sm2NodeApp, sm2NodeID, "", "", "S", "2",  keyCipher,  null, false, "1");
        HSMResponseData respData = command.getResponseData(true);
        byte[] respDataData = respData.getData();
        byte[] errorCode = new byte[2];
        System.arraycopy(respDataData, 0, errorCode, 0, errorCode.length);
        int err = CommandUtil.byte2Int(errorCode);
        if (err == 0) {

            byte[] scheme = new byte[1];
            System.arraycopy(respDataData, 2, scheme, 0, 1);
            // Same length rule as HSM_ImportKeyBySM2: "S" or "X" gives 32 characters, "Y" gives
            // 48, and any other scheme gives 16, read from offset 3.
            int keyByLmkLen = 16;
            if (new String(scheme).equals("S") || new String(scheme).equals("X")) {
                keyByLmkLen = keyByLmkLen * 2;
            } else if (new String(scheme).equals("Y")) {
                keyByLmkLen = keyByLmkLen * 3;
            }
            byte[] kekByLmk = new byte[keyByLmkLen];
            System.arraycopy(respDataData, 3, kekByLmk, 0, keyByLmkLen);
            return new String(kekByLmk);
        } else {
            throw new CSMPResultException(respData.getErrorInfo(err));
        }
    }
}
