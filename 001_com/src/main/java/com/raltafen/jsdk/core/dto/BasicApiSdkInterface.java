/*
 * Declares the operations of a cryptographic service: opening and closing it, random data, digests
 * and HMACs, symmetric encryption, signatures, certificates, key handles, an authentication
 * handshake, storage and peer-to-peer encryption, re-hashing and re-signing transforms, LDAP
 * lookup and USB key files. An HSMService returned by an open call is the first argument of most
 * operations, and key handles and contexts are created from it. Streamed work follows an Init,
 * Update, Final shape: the Init call returns a context object, and each later Update and Final
 * call receives that context instead of the service or key. Only signatures are declared here,
 * with no behaviour.
 */
package com.raltafen.jsdk.core.dto;

import com.raltafen.jsdk.core.exp.HSMException;
import com.raltafen.jsdk.core.params.ContextWithData;
import com.raltafen.jsdk.core.params.ContextWithHeadLen;
import com.raltafen.jsdk.core.params.DataWithFlag;
import com.raltafen.jsdk.core.params.DataWithHead;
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
import com.raltafen.jsdk.core.params.ValidDate;
import com.raltafen.jsdk.core.params.VerifyTypeEnum;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * The signatures carry nothing from one call to the next except the returned HSMService,
 * HSMKeyHandle, HSMContext, HSMTContext and composite context objects, so callers must keep these
 * and pass them back.
 */
public abstract interface BasicApiSdkInterface {
  /**
   * There are two open calls, SMS_ and SMSBA_, and each builds an HSMService from a single config
   * string; each has a close call that takes the same type.
   */
  public abstract HSMService SMS_OpenService(String config)
    throws HSMException;

  public abstract HSMService SMSBA_OpenService(String config)
    throws HSMException;

  public abstract void SMS_CloseService(HSMService service)
    throws HSMException;

  public abstract void SMSBA_CloseService(HSMService service)
    throws HSMException;

  /**
   * Takes no argument, so the error text it returns is not tied by the signature to any service,
   * key or context.
   */
  public abstract String SMSBA_GetLastError()
    throws HSMException;

  public abstract byte[] SMSBA_GenRandom(HSMService service, int length)
    throws HSMException;

  /**
   * This overload writes the random bytes to the given OutputStream instead of returning them, so
   * it also declares IOException for the stream.
   */
  public abstract void SMSBA_GenRandom(HSMService service, int length, OutputStream out)
    throws HSMException, IOException;

  /**
   * Streamed digest: DigestInit returns an HSMContext, DigestUpdate feeds chunks and returns
   * nothing, and DigestFinal takes a last chunk and returns the bytes. SMSBA_Digest takes the
   * service and does the same work in one call.
   */
  public abstract HSMContext SMSBA_DigestInit(HSMService service)
    throws HSMException;

  public abstract void SMSBA_DigestUpdate(HSMContext context, byte[] data)
    throws HSMException;

  public abstract byte[] SMSBA_DigestFinal(HSMContext context, byte[] data)
    throws HSMException;

  public abstract byte[] SMSBA_Digest(HSMService service, byte[] data)
    throws HSMException;

  /**
   * HMAC takes an HSMKeyHandle rather than a service, so the caller must already hold a handle,
   * for example one from SMSBA_GenKey or SMSBA_GetPresetkeyHandle.
   */
  public abstract byte[] SMSBA_HMAC(HSMKeyHandle keyHandle, byte[] data)
    throws HSMException;

  public abstract HSMContext SMSBA_HMACInit(HSMKeyHandle keyHandle)
    throws HSMException;

  public abstract void SMSBA_HMACUpdate(HSMContext context, byte[] data)
    throws HSMException;

  public abstract byte[] SMSBA_HMACFinal(HSMContext context, byte[] data)
    throws HSMException;

  /**
   * One-shot symmetric calls take the key handle and IV together. The streamed forms below take
   * them once at Init and then take only the context, and, unlike DigestUpdate, their Update calls
   * return bytes.
   */
  public abstract byte[] SMSBA_SymEncrypt(HSMKeyHandle keyHandle, byte[] iv, byte[] data)
    throws HSMException;

  public abstract byte[] SMSBA_SymDecrypt(HSMKeyHandle keyHandle, byte[] iv, byte[] data)
    throws HSMException;

  public abstract HSMContext SMSBA_SymEncryptInit(HSMKeyHandle keyHandle, byte[] iv)
    throws HSMException;

  public abstract byte[] SMSBA_SymEncryptUpdate(HSMContext context, byte[] data)
    throws HSMException;

  /**
   * The V2 update passes a long offset with each chunk in addition to the context and data; the
   * plain Update has no such argument.
   */
  public abstract byte[] SMSBA_SymEncryptUpdateV2(HSMContext context, long offset, byte[] data)
    throws HSMException;

  public abstract byte[] SMSBA_SymEncryptFinal(HSMContext context, byte[] data)
    throws HSMException;

  public abstract HSMContext SMSBA_SymDecryptInit(HSMKeyHandle keyHandle, byte[] iv)
    throws HSMException;

  public abstract byte[] SMSBA_SymDecryptUpdate(HSMContext context, byte[] data)
    throws HSMException;

  public abstract byte[] SMSBA_SymDecryptUpdateV2(HSMContext context, long offset, byte[] data)
    throws HSMException;

  public abstract byte[] SMSBA_SymDecryptFinal(HSMContext context, byte[] data)
    throws HSMException;

  /**
   * Signing and the first Verify overload take only a key handle. The second Verify overload adds
   * the service, a certificate and a VerifyTypeEnum.
   */
  public abstract byte[] SMSBA_Signture(HSMKeyHandle keyHandle, byte[] data)
    throws HSMException;

  public abstract boolean SMSBA_Verify(HSMKeyHandle keyHandle, byte[] data, byte[] signature)
    throws HSMException;

  public abstract boolean SMSBA_Verify(HSMService service, byte[] cert, HSMKeyHandle keyHandle, byte[] data, byte[] signature, VerifyTypeEnum verifyType)
    throws HSMException;

  public abstract byte[] SMSBA_ExportCert(HSMService service, SmsPreResourceEnum resource)
    throws HSMException;

  public abstract byte[] SMSBA_GetPubKeyFromCert(HSMService service, byte[] cert)
    throws HSMException;

  /**
   * Of the certificate helpers, only this one declares UnsupportedEncodingException as well as
   * HSMException.
   */
  public abstract String SMSBA_GetSnFromCert(HSMService service, byte[] cert)
    throws HSMException, UnsupportedEncodingException;

  /**
   * Handles can come from generation, preset resources, import, ECC key agreement, selection or
   * derivation. SMSBA_DestroyHandle is the only declared call that takes a handle in order to
   * release it.
   */
  public abstract HSMKeyHandle SMSBA_GenKey(HSMService service, SmsKeyUsageTypeEnum usageType)
    throws HSMException;

  public abstract HSMAsymKeyPair SMSBA_GenAsymKeyPair(HSMService service)
    throws HSMException;

  public abstract void SMSBA_DestroyHandle(HSMKeyHandle keyHandle)
    throws HSMException;

  public abstract HSMKeyHandle SMSBA_GetPresetkeyHandle(HSMService service, SmsPreResourceEnum resource)
    throws HSMException;

  /**
   * ExportKey returns bytes for keyHandle given a wrapping key handle. ImportKey takes bytes as
   * keyCipher with a wrapping key handle and returns a handle, so the two calls have matching
   * shapes.
   */
  public abstract byte[] SMSBA_ExportKey(HSMService service, HSMKeyHandle wrappingKeyHandle, HSMKeyHandle keyHandle)
    throws HSMException;

  public abstract byte[] SMSBA_ExportPubkey(HSMService service, SmsAsymKeyUsage keyUsage)
    throws HSMException;

  public abstract HSMKeyHandle SMSBA_ImportKey(HSMService service, HSMKeyHandle wrappingKeyHandle, byte[] keyCipher)
    throws HSMException;

  /**
   * Takes a source and a destination key and IV pair in one call. SymTransformInit fixes both
   * pairs once, and Update and Final then take only the context.
   */
  public abstract byte[] SMSBA_SymTransform(HSMKeyHandle srcKeyHandle, byte[] srcIv, HSMKeyHandle destKeyHandle, byte[] destIv, byte[] data)
    throws HSMException;

  public abstract HSMContext SMSBA_SymTransformInit(HSMKeyHandle srcKeyHandle, byte[] srcIv, HSMKeyHandle destKeyHandle, byte[] destIv)
    throws HSMException;

  public abstract byte[] SMSBA_SymTransformUpdate(HSMContext context, byte[] data)
    throws HSMException;

  public abstract byte[] SMSBA_SymTransformFinal(HSMContext context, byte[] data)
    throws HSMException;

  /**
   * Takes the caller's id and two of its own key handles, the peer's id, key handle and two public
   * keys, a KAACallerFlagEnum and a key size, and returns one new key handle.
   */
  public abstract HSMKeyHandle SMSBA_ECCKAA(HSMService service, KAACallerFlagEnum callerFlag, int keyBits, byte[] selfId, HSMKeyHandle selfKeyHandle, HSMKeyHandle selfTempKeyHandle, HSMKeyHandle peerKeyHandle, byte[] peerPubKey, byte[] peerTempPubKey, byte[] peerId)
    throws HSMException;

  public abstract HSMKeyHandle SMSBA_SelectKey(HSMService service, SmsKeyUsageTypeEnum usageType, HSMKeyHandle firstKeyHandle, HSMKeyHandle secondKeyHandle)
    throws HSMException;

  public abstract HSMKeyHandle SMSBA_DeriveKey(HSMService service, SmsKeyUsageTypeEnum usageType, HSMKeyHandle baseKeyHandle, HSMKeyHandle otherKeyHandle, byte[] deriveData)
    throws HSMException;

  /**
   * List form of DeriveKey: it takes an array of usage types with the same base key, other key and
   * deriveData, and returns an array of handles.
   */
  public abstract HSMKeyHandle[] SMSBA_DeriveKeyList(HSMService service, SmsKeyUsageTypeEnum[] usageTypes, HSMKeyHandle baseKeyHandle, HSMKeyHandle otherKeyHandle, byte[] deriveData)
    throws HSMException;

  public abstract String SMSBA_EnumDevicesRequirePinToLoginJson(HSMService service)
    throws HSMException;

  public abstract UKLoginRespParam SMSBA_LoginDeviceJson(HSMService service, String device, String pin)
    throws HSMException;

  public abstract String SMSBA_GetDnFromCert(HSMService service, byte[] cert)
    throws HSMException;

  public abstract ValidDate SMSBA_GetValidDateFromCert(HSMService service, byte[] cert)
    throws HSMException;

  public abstract boolean SMSBA_VerifyCert(HSMService service, byte[] cert, byte[] caCert, byte[] crl)
    throws HSMException;

  /**
   * Authentication is a handshake. The client hello takes only the service and the server hello
   * also takes helloData, and both return a ContextWithData. The Finish, Verify, Hmac, Encrypt and
   * Decrypt calls then work on an HSMContext until SMSBA_Auth_Destroy.
   */
  public abstract ContextWithData SMSBA_Client_Auth_Hello(HSMService service)
    throws HSMException;

  public abstract ContextWithData SMSBA_Server_Auth_Hello(HSMService service, byte[] helloData)
    throws HSMException;

  public abstract byte[] SMSBA_Client_Auth_Finish(HSMContext context, byte[] data)
    throws HSMException;

  public abstract byte[] SMSBA_Server_Auth_Finish(HSMContext context, byte[] data)
    throws HSMException;

  public abstract boolean SMSBA_Client_Auth_Verify(HSMContext context, byte[] data)
    throws HSMException;

  public abstract void SMSBA_Auth_Destroy(HSMContext context)
    throws HSMException;

  public abstract byte[] SMSBA_Auth_Hmac(HSMContext context, byte[] data)
    throws HSMException;

  public abstract boolean SMSBA_Auth_Hmac_Verify(HSMContext context, byte[] data, byte[] mac)
    throws HSMException;

  public abstract byte[] SMSBA_Auth_Encrypt(HSMContext context, byte[] data)
    throws HSMException;

  public abstract byte[] SMSBA_Auth_Decrypt(HSMContext context, byte[] data)
    throws HSMException;

  /**
   * These two data item calls and the USB key file calls at the end have no throws clause, unlike
   * the file storage calls below, which declare HSMException.
   */
  public abstract byte[] SMSBA_DataItemStorage_Encrypt(HSMService service, byte[] data);

  public abstract byte[] SMSBA_DataItemStorage_Decrypt(HSMService service, byte[] data);

  public abstract byte[] SMSBA_FileDataStorage_Encrypt(HSMService service, byte[] data)
    throws HSMException;

  public abstract byte[] SMSBA_FileDataStorage_Decrypt(HSMService service, byte[] data)
    throws HSMException;

  /**
   * Encryption Init returns a ContextWithHeadLen and Final returns a DataWithHead, while
   * decryption Init returns a plain HSMContext and Final returns bytes, so the two directions use
   * different result types.
   */
  public abstract ContextWithHeadLen SMSBA_FileDataStorage_EncryptInit(HSMService service)
    throws HSMException;

  public abstract byte[] SMSBA_FileDataStorage_EncryptUpdate(HSMContext context, byte[] data)
    throws HSMException;

  public abstract DataWithHead SMSBA_FileDataStorage_EncryptFinal(HSMContext context, byte[] data)
    throws HSMException;

  public abstract HSMContext SMSBA_FileDataStorage_DecryptInit(HSMService service)
    throws HSMException;

  public abstract byte[] SMSBA_FileDataStorage_DecryptUpdate(HSMContext context, byte[] data)
    throws HSMException;

  public abstract byte[] SMSBA_FileDataStorage_DecryptFinal(HSMContext context, byte[] data)
    throws HSMException;

  /**
   * Peer-to-peer encryption names the receiver at Init and returns a ContextWithData, while
   * decryption Init takes only the service.
   */
  public abstract ContextWithData SMSBA_P2P_DataEncrypt_Init(HSMService service, String receiver)
    throws HSMException;

  public abstract byte[] SMSBA_P2P_DataEncrypt_Update(HSMContext context, byte[] data)
    throws HSMException;

  public abstract byte[] SMSBA_P2P_DataEncrypt_Final(HSMContext context, byte[] data)
    throws HSMException;

  public abstract HSMContext SMSBA_P2P_DataDecrypt_Init(HSMService service)
    throws HSMException;

  public abstract byte[] SMSBA_P2P_DataDecrypt_Update(HSMContext context, byte[] data)
    throws HSMException;

  public abstract byte[] SMSBA_P2P_DataDecrypt_Final(HSMContext context, byte[] data)
    throws HSMException;

  public abstract ContextWithData SMSBA_P2P_FileEncrypt_Init(HSMService service, String receiver, String filePath)
    throws HSMException;

  /**
   * Unlike the data Update calls, this takes only the context, since the file path was given at
   * Init, and it returns a DataWithFlag instead of bytes.
   */
  public abstract DataWithFlag SMSBA_P2P_FileEncrypt_Update(HSMContext context)
    throws HSMException;

  public abstract HSMContext SMSBA_P2P_FileDecrypt_Init(HSMService service, String filePath)
    throws HSMException;

  /**
   * Decrypt Update and Final return void, so these calls give no decrypted bytes back to the
   * caller.
   */
  public abstract void SMSBA_P2P_FileDecrypt_Update(HSMContext context, byte[] data)
    throws HSMException;

  public abstract void SMSBA_P2P_FileDecrypt_Final(HSMContext context, byte[] data)
    throws HSMException;

  /**
   * Transform calls take an old hash, an old signature or old key material and return bytes. Their
   * streamed forms use HSMTContext instead of HSMContext, and they take the old hash or signature
   * only at Final.
   */
  public abstract byte[] SMSBA_HashTransform(HSMService service, byte[] data, byte[] oldHash)
    throws HSMException;

  public abstract HSMTContext SMSBA_HashTransform_Init(HSMService service)
    throws HSMException;

  public abstract void SMSBA_HashTransform_Update(HSMTContext context, byte[] data)
    throws HSMException;

  public abstract byte[] SMSBA_HashTransform_Final(HSMTContext context, byte[] data, byte[] oldHash)
    throws HSMException;

  public abstract byte[] SMSBA_SignTransform(HSMService service, byte[] data, byte[] oldSignature)
    throws HSMException;

  public abstract HSMTContext SMSBA_SignTransform_Init(HSMService service)
    throws HSMException;

  public abstract void SMSBA_SignTransform_Update(HSMTContext context, byte[] data)
    throws HSMException;

  public abstract byte[] SMSBA_SignTransform_Final(HSMTContext context, byte[] data, byte[] oldSignature)
    throws HSMException;

  /**
   * The old key is passed as bytes with an OldKeyFromEnum and the new key as a handle, and the old
   * and new IVs are passed separately. In the streamed form all of these are fixed at Init.
   */
  public abstract byte[] SMSBA_SymEncTransform(HSMService service, byte[] oldKey, OldKeyFromEnum oldKeyFrom, byte[] oldIv, byte[] newIv, byte[] data, HSMKeyHandle newKeyHandle)
    throws HSMException;

  public abstract HSMTContext SMSBA_SymEncTransform_Init(HSMService service, byte[] oldKey, OldKeyFromEnum oldKeyFrom, byte[] oldIv, byte[] newIv, HSMKeyHandle newKeyHandle)
    throws HSMException;

  public abstract byte[] SMSBA_SymEncTransform_Update(HSMTContext context, byte[] data)
    throws HSMException;

  public abstract byte[] SMSBA_SymEncTransform_Final(HSMTContext context, byte[] data)
    throws HSMException;

  public abstract boolean SMSBA_VerifyCertFromOCSP(HSMService service, String ocspUrl, byte[] cert, byte[] issuerCert)
    throws HSMException;

  /**
   * Like the open calls and SMSBA_GetLastError, the LDAP calls take no HSMService and take host
   * and port as strings. EnumCertFromLDAP declares UnsupportedEncodingException but not
   * HSMException.
   */
  public abstract byte[] SMSBA_GetCertFromLDAP(String host, String port, String baseDn, String filter, String attribute)
    throws HSMException;

  public abstract List<String> SMSBA_EnumCertFromLDAP(String host, String port, String baseDn, String filter)
    throws UnsupportedEncodingException;

  /**
   * USB key files are addressed by name through the service.
   */
  public abstract byte[] SMSBA_ReadFileFromUSBKey(HSMService service, String fileName);

  public abstract void SMSBA_WriteFileToUSBKey(HSMService service, String fileName, byte[] data);

  public abstract void SMSBA_DeleteFileFromUSBKey(HSMService service, String fileName);

  public abstract void SMSBA_UK_DeleteAllFile(HSMService service);
}
