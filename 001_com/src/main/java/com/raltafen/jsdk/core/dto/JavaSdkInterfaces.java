/*
 * Declares the Java-facing operations of the SDK, all built around an HSMService handle that
 * SMS_OpenService returns and SMS_CloseService takes back. Each family (file storage, item
 * storage, file transfer, data isolation, message transfer, digest, wrapped signing) has a
 * one-shot call taking the service and whole input. Most families also offer a streaming variant
 * whose Init call returns a Context. The matching Update and Final calls take only that Context,
 * and the Init methods are the only members returning one, so a stream needs its Init call first.
 * Every operation declares HSMException.
 */
package com.raltafen.jsdk.core.dto;

import com.raltafen.jsdk.core.exp.HSMException;
import com.raltafen.jsdk.core.params.Context;
import com.raltafen.jsdk.core.params.HSMService;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * @ClassName JavaSdkInterfaces
 * @Description:  js-sdk中基础接口
 */
public interface JavaSdkInterfaces {

    /**
     * The returned handle is the only way the other service-taking methods here reach a service,
     * so it must be opened before any of them and passed to SMS_CloseService when done.
     */
    HSMService SMS_OpenService(String serverInfo) throws HSMException;

    void SMS_CloseService(HSMService hSMServie) throws HSMException;

    /**
     * Callers must handle UnsupportedEncodingException as well as HSMException, unlike every other
     * method in this interface.
     */
    String SMS_GetLastError() throws HSMException, UnsupportedEncodingException;


    byte[] SMS_FileDataStorage_Encrypt(HSMService hSMService, String indexName, byte[] data) throws HSMException;

    /**
     * The Context returned here carries the service and index, since the Update and Final calls
     * below receive neither.
     */
    Context SMS_FileDataStorage_EncryptInit(HSMService hSMService, String indexName) throws HSMException;

    byte[] SMS_FileDataStorage_EncryptUpdate(Context encryptContext, byte[] inputData) throws HSMException;

    /**
     * Final takes one more chunk of input, so the last block can be handed over with the closing
     * call instead of through a separate Update.
     */
    byte[] SMS_FileDataStorage_EncryptFinal(Context encryptContext, byte[] inputData) throws HSMException;

    byte[] SMS_FileDataStorage_Decrypt(HSMService hSMService, String indexName, byte[] encryptedData) throws HSMException;

    Context SMS_FileDataStorage_DecryptInit(HSMService hSMService, String indexName) throws HSMException;

    byte[] SMS_FileDataStorage_DecryptUpdate(Context decryptContext, byte[] inputData) throws HSMException;

    byte[] SMS_FileDataStorage_DecryptFinal(Context decryptContext, byte[] inputData) throws HSMException;

    byte[] SMS_ItemDataStorage_Encrypt(HSMService hSMService, String indexName, byte[] data) throws HSMException;

    byte[] SMS_ItemDataStorage_Decrypt(HSMService hSMService, String indexName, byte[] encryptedData) throws HSMException;


    byte[] SMS_FileDataTransfer_Encrypt(HSMService hSMService, String indexName, byte[] data) throws HSMException;

    Context SMS_FileDataTransfer_EncryptInit(HSMService hSMService, String indexName) throws HSMException;

    byte[] SMS_FileDataTransfer_EncryptUpdate(Context encryptContext, byte[] inputData) throws HSMException;

    byte[] SMS_FileDataTransfer_EncryptFinal(Context encryptContext, byte[] inputData) throws HSMException;


    /**
     * Unlike the encrypt side, decryption takes no index name, so anything needed to pick the key
     * has to come from the service or the ciphertext itself.
     */
    byte[] SMS_FileDataTransfer_Decrypt(HSMService hSMService, byte[] encryptedData) throws HSMException;

    Context SMS_FileDataTransfer_DecryptInit(HSMService hSMService) throws HSMException;

    byte[] SMS_FileDataTransfer_DecryptUpdate(Context decryptContext, byte[] inputData) throws HSMException;

    byte[] SMS_FileDataTransfer_DecryptFinal(Context decryptContext, byte[] inputData) throws HSMException;

    /**
     * Authorized users and the access policy are only given when encrypting; the decrypt calls
     * receive nothing but the service or context and the ciphertext.
     */
    byte[] SMS_DataIsolation_Encrypt(HSMService hSMService, List<String> authorizedUsers, String accessControlPolicies, byte[] data) throws HSMException;

    byte[] SMS_DataIsolation_Decrypt(HSMService hSMService, byte[] encryptedData) throws HSMException;

    Context SMS_DataIsolation_EncryptInit(HSMService hSMService, List<String> authorizedUsers, String accessControlPolicies) throws HSMException;

    byte[] SMS_DataIsolation_EncryptUpdate(Context encryptContext, byte[] inputData) throws HSMException;

    byte[] SMS_DataIsolation_EncryptFinal(Context encryptContext, byte[] inputData) throws HSMException;

    Context SMS_DataIsolation_DecryptInit(HSMService hSMService) throws HSMException;

    byte[] SMS_DataIsolation_DecryptUpdate(Context decryptContext, byte[] inputData) throws HSMException;

    byte[] SMS_DataIsolation_DecryptFinal(Context decryptContext, byte[] inputData) throws HSMException;

    /**
     * Takes the users as one String rather than a List, and its byte array is the only payload
     * argument.
     */
    byte[] SMS_MsgDataTransfer_Encrypt(HSMService hSMService, String authorizedUsers, byte[] jsonFormatControlPolicy) throws HSMException;

    byte[] SMS_MsgDataTransfer_Decrypt(HSMService hSMService, String authorizedUsers, byte[] data) throws HSMException;


    byte[] SMS_Digest(HSMService hSMService, byte[] data) throws HSMException;

    Context SMS_DigestInit(HSMService hSMService) throws HSMException;

    /**
     * Returns nothing, unlike the cipher Update calls, so digest output only appears from
     * SMS_DigestFinal.
     */
    void SMS_DigestUpdate(Context digestContext, byte[] data) throws HSMException;

    byte[] SMS_DigestFinal(Context digestContext, byte[] data) throws HSMException;

    byte[] SMS_WrapSign(HSMService hSMService, byte[] data) throws HSMException;

    boolean SMS_WrapVerify(HSMService hSMService, byte[] data, byte[] signature) throws HSMException;

    Context SMS_WrapSignInit(HSMService hSMService) throws HSMException;

    void SMS_WrapSignUpdate(Context signContext, byte[] data) throws HSMException;

    byte[] SMS_WrapSignFinal(Context signContext, byte[] data) throws HSMException;

    /**
     * The signature is fixed at Init, so Update and Final only feed data and Final yields the
     * verdict as a boolean.
     */
    Context SMS_WrapVerifyInit(HSMService hSMService, byte[] signature) throws HSMException;

    void SMS_WrapVerifyUpdate(Context verifyContext, byte[] data) throws HSMException;

    boolean SMS_WrapVerifyFinal(Context verifyContext, byte[] data) throws HSMException;
}
