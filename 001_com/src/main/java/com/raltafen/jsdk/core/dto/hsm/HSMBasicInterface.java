/*
 * Binds the native basic API library through JNA: BasicAdopt is created by Native.load with the
 * library name from HSMSearchPathUtil.getBasicApiName(), and each method here is invoked as the
 * native function with the same name. Because lookup is by name, renaming or respelling any method
 * breaks its binding when it is first called. Every function returns an int status instead of
 * throwing. Native results come back through reference parameters, and byte arrays act as buffers
 * with explicit lengths. Handles obtained through PointerByReference (services, contexts, keys)
 * are passed as Pointer to later calls, so the open/init calls must run before the calls consuming
 * their handles.
 */
package com.raltafen.jsdk.core.dto.hsm;

import com.raltafen.jsdk.core.params.UnsignedIntRef;
import com.raltafen.jsdk.core.util.HSMSearchPathUtil;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * @ClassName HSMBasicInterface
 * @Description: 基础api方法
 */
public interface HSMBasicInterface extends Library {

    // Native basic API library, resolved through HSMSearchPathUtil
    HSMBasicInterface BasicAdopt = Native.load(HSMSearchPathUtil.getBasicApiName(), HSMBasicInterface.class);

    /**
     * BasicAdopt is an interface constant, so the library is loaded when the interface is first
     * initialized. If Native.load fails there, that initialization fails and later uses of the
     * interface fail too.
     */
    int SMS_Initlize();

    int SMS_Finalize();

    /**
     * The opened service is written into the PointerByReference; its getValue() is the Pointer
     * that the service-taking functions and SMS_CloseService expect.
     */
    int SMS_OpenService(String serverInfo, PointerByReference service);

    int SMS_CloseService(Pointer service);

    /**
     * A second open/close pair with the SMSBA prefix, matching the prefix of nearly all other
     * functions in this binding.
     */
    int SMSBA_OpenService(String serverInfo, PointerByReference service);

    int SMSBA_CloseService(Pointer service);

    /**
     * JNA passes the array as native memory of errorBuffer.length bytes. A bufferLength larger
     * than the array would let the native side write past that copy, so keep it no larger than the
     * array.
     */
    int SMSBA_GetLastError(byte[] errorBuffer, int bufferLength);

    int SMS_LoginService(Pointer service, String credential);

    /**
     * The random array must hold at least length bytes, for the same reason as any buffer length
     * here.
     */
    int SMSBA_GenRandom(Pointer service, int length, byte[] random);

    int SMSBA_DigestInit(Pointer service, PointerByReference context);

    /**
     * Length travels apart from the array, so a prefix can be hashed: a 4096-byte read buffer
     * holding 100 bytes is passed with dataLength 100.
     */
    int SMSBA_DigestUpdate(Pointer context, byte[] data, int dataLength);

    /**
     * The UnsignedIntRef next to each output array is passed by reference, so the native side can
     * report the produced length through it.
     */
    int SMSBA_DigestFinal(Pointer context, byte[] data, int dataLength, byte[] digest, UnsignedIntRef digestLength);

    int SMSBA_Digest(Pointer service, byte[] data, int dataLength, byte[] digest, UnsignedIntRef digestLength);


    int SMSBA_HMAC(Pointer service, byte[] data, int dataLength, byte[] mac, UnsignedIntRef macLength);

    int SMSBA_HMACInit(Pointer service, PointerByReference context);

    int SMSBA_HMACUpdate(Pointer context, byte[] data, int dataLength);

    int SMSBA_HMACFinal(Pointer context, byte[] data, int dataLength, byte[] mac, UnsignedIntRef macLength);


    /**
     * No key argument appears, so the key comes from the service itself; the IV is passed with its
     * own length.
     */
    int SMSBA_SymEncrypt(Pointer service, byte[] iv, int ivLength, byte[] input, int inputLength, byte[] output, UnsignedIntRef outputLength);

    int SMSBA_SymDecrypt(Pointer service, byte[] iv, int ivLength, byte[] input, int inputLength, byte[] output, UnsignedIntRef outputLength);

    int SMSBA_SymEncryptInit(Pointer service, byte[] iv, int ivLength, PointerByReference context);

    int SMSBA_SymEncryptUpdate(Pointer context, byte[] input, int inputLength, byte[] output, UnsignedIntRef outputLength);

    /**
     * The V2 variants add a Java long offset, which JNA passes as a 64-bit integer.
     */
    int SMSBA_SymEncryptUpdateV2(Pointer context, long offset, byte[] input, int inputLength, byte[] output, UnsignedIntRef outputLength);

    int SMSBA_SymEncryptFinal(Pointer context, byte[] input, int inputLength, byte[] output, UnsignedIntRef outputLength);

    int SMSBA_SymDecryptInit(Pointer service, byte[] iv, int ivLength, PointerByReference context);

    int SMSBA_SymDecryptUpdate(Pointer context, byte[] input, int inputLength, byte[] output, UnsignedIntRef outputLength);

    int SMSBA_SymDecryptUpdateV2(Pointer context, long offset, byte[] input, int inputLength, byte[] output, UnsignedIntRef outputLength);

    int SMSBA_SymDecryptFinal(Pointer context, byte[] input, int inputLength, byte[] output, UnsignedIntRef outputLength);


    int SMSBA_Signture(Pointer service, byte[] data, int dataLength, byte[] signature, UnsignedIntRef signatureLength);

    /**
     * Unlike signing, the signature here is an input with a plain int length, and no output
     * reference is passed.
     */
    int SMSBA_Verify(Pointer service, byte[] data, int dataLength, byte[] signature, int signatureLength);

    int SMSBA_ExportCert(Pointer service, int certType, byte[] cert, UnsignedIntRef certLength);

    int SMSBA_GetPubKeyFromCert(Pointer service, byte[] cert, int certLength, byte[] publicKey, UnsignedIntRef publicKeyLength);

    int SMSBA_GetSnFromCert(Pointer service, byte[] cert, int certLength, byte[] serialNumber, UnsignedIntRef serialNumberLength);

    /**
     * The key handle is written into the reference; SMSBA_DestroyHandle takes such handles when
     * they are no longer needed.
     */
    int SMSBA_GenKey(Pointer service, int keyType, PointerByReference key);


    int SMSBA_GenAsymKeyPair(Pointer service, PointerByReference publicKey, PointerByReference privateKey);

    int SMSBA_DestroyHandle(Pointer handle);

    int SMSBA_GetPresetkeyHandle(Pointer service, int keyIndex, PointerByReference key);

    /**
     * Both the wrapping key and the key to export are handles, while the exported bytes land in
     * keyData.
     */
    int SMSBA_ExportKey(Pointer service, Pointer wrappingKey, Pointer key, byte[] keyData, UnsignedIntRef keyDataLength);

    int SMSBA_ExportPubkey(Pointer service, int keyIndex, byte[] publicKey, UnsignedIntRef publicKeyLength);

    int SMSBA_ImportKey(Pointer service, Pointer wrappingKey, byte[] keyData, int keyDataLength, PointerByReference key);


    int SMSBA_SymTransform(Pointer service, byte[] sourceIv, int sourceIvLength, Pointer targetKey, byte[] targetIv, int targetIvLength, byte[] input, int inputLength, byte[] output, UnsignedIntRef outputLength);

    int SMSBA_SymTransformInit(Pointer service, byte[] sourceIv, int sourceIvLength, Pointer targetKey, byte[] targetIv, int targetIvLength, PointerByReference context);

    int SMSBA_SymTransformUpdate(Pointer context, byte[] input, int inputLength, byte[] output, UnsignedIntRef outputLength);

    int SMSBA_SymTransformFinal(Pointer context, byte[] input, int inputLength, byte[] output, UnsignedIntRef outputLength);


    /**
     * Own keys are passed as native handles, but the peer's ID and keys are raw byte arrays with
     * lengths; the agreed key comes back as a new handle.
     */
    int SMSBA_ECCKAA(Pointer service, int keyIndex, int algorithm, byte[] selfId, int selfIdLength, Pointer selfPublicKey, Pointer selfTempPublicKey, Pointer selfTempPrivateKey, byte[] peerId, int peerIdLength, byte[] peerPublicKey, int peerPublicKeyLength, byte[] peerTempPublicKey, int peerTempPublicKeyLength, PointerByReference agreedKey);

    int SMSBA_SelectKey(Pointer service, int keyIndex, Pointer firstKey, Pointer secondKey, PointerByReference selectedKey);

    int SMSBA_DeriveKey(Pointer service, int algorithm, Pointer baseKey, Pointer extraKey, byte[] deriveData, int deriveDataLength, PointerByReference derivedKey);

    /**
     * count must match the algorithms array, and derivedKeys needs at least count slots for the
     * resulting handles.
     */
    int SMSBA_DeriveKeyList(Pointer service, int[] algorithms, int count, Pointer baseKey, Pointer extraKey, byte[] deriveData, int deriveDataLength, Pointer[] derivedKeys);


    /**
     * devices is raw native memory rather than a Java array, so the caller allocates it, and
     * entrySize tells how to step through the entries.
     */
    int SMSBA_EnumDevicesRequirePinToLogin(Pointer service, IntByReference deviceCount, Pointer devices, UnsignedIntRef devicesLength, UnsignedIntRef entrySize);

    /**
     * retryCount is an out reference that the native side can set alongside the status code.
     */
    int SMSBA_LoginDevice(Pointer service, Pointer device, String pin, IntByReference retryCount);

    int SMSBA_EnumDevicesRequirePinToLoginJson(Pointer service, byte[] devicesJson, UnsignedIntRef devicesJsonLength);

    /**
     * The callback is a raw Pointer rather than a JNA Callback type. userData is handed over as an
     * opaque pointer, and unregistering needs only the service.
     */
    int SMSBA_RegDevEventCallback(Pointer service, Pointer callback, Pointer userData);

    int SMSBA_UnregDevEventCallback(Pointer service);

    int SMSBA_LoginDeviceJson(Pointer service, String device, String pin, IntByReference retryCount);

    int SMSBA_GetDnFromCert(Pointer service, byte[] cert, int certLength, byte[] dn, UnsignedIntRef dnLength);

    int SMSBA_GetValidDateFromCert(Pointer service, byte[] cert, int certLength, byte[] notBefore, UnsignedIntRef notBeforeLength, byte[] notAfter, UnsignedIntRef notAfterLength);

    int SMSBA_VerifyCert(Pointer service, byte[] cert, int certLength, byte[] caCert, int caCertLength, byte[] crl, int crlLength);

    /**
     * The handshake chains through its buffers: the client hello goes to SMSBA_Server_Auth_Hello,
     * the server hello to SMSBA_Client_Auth_Finish, the client finish to SMSBA_Server_Auth_Finish,
     * and the server finish to SMSBA_Client_Auth_Verify; each side keeps its own authContext.
     */
    int SMSBA_Client_Auth_Hello(Pointer service, byte[] clientHello, UnsignedIntRef clientHelloLength, PointerByReference authContext);

    int SMSBA_Server_Auth_Hello(Pointer service, byte[] clientHello, int clientHelloLength, byte[] serverHello, UnsignedIntRef serverHelloLength, PointerByReference authContext);

    int SMSBA_Client_Auth_Finish(Pointer authContext, byte[] serverHello, int serverHelloLength, byte[] clientFinish, UnsignedIntRef clientFinishLength);

    int SMSBA_Server_Auth_Finish(Pointer authContext, byte[] clientFinish, int clientFinishLength, byte[] serverFinish, UnsignedIntRef serverFinishLength);

    int SMSBA_Client_Auth_Verify(Pointer authContext, byte[] serverFinish, int serverFinishLength);

    /**
     * Takes the authContext that SMSBA_Client_Auth_Hello or SMSBA_Server_Auth_Hello produced.
     */
    int SMSBA_Auth_Destroy(Pointer authContext);

    /**
     * These use an authContext instead of a service.
     */
    int SMSBA_Auth_Hmac(Pointer authContext, byte[] data, int dataLength, byte[] mac, UnsignedIntRef macLength);

    int SMSBA_Auth_Hmac_Verify(Pointer authContext, byte[] data, int dataLength, byte[] mac, int macLength);

    int SMSBA_Auth_Encrypt(Pointer authContext, byte[] input, int inputLength, byte[] output, UnsignedIntRef outputLength);

    int SMSBA_Auth_Decrypt(Pointer authContext, byte[] input, int inputLength, byte[] output, UnsignedIntRef outputLength);

    int SMSBA_DataItemStorage_Encrypt(Pointer service, byte[] input, int inputLength, byte[] output, UnsignedIntRef outputLength);

    int SMSBA_DataItemStorage_Decrypt(Pointer service, byte[] input, int inputLength, byte[] output, UnsignedIntRef outputLength);

    int SMSBA_FileDataStorage_Encrypt(Pointer service, byte[] input, int inputLength, byte[] output, UnsignedIntRef outputLength);

    int SMSBA_FileDataStorage_Decrypt(Pointer service, byte[] input, int inputLength, byte[] output, UnsignedIntRef outputLength);


    /**
     * The header length is reported at Init, but the header bytes are only written by Final, so
     * the caller learns the size before the content.
     */
    int SMSBA_FileDataStorage_EncryptInit(Pointer service, PointerByReference context, UnsignedIntRef headerLength);

    int SMSBA_FileDataStorage_EncryptUpdate(Pointer context, byte[] input, int inputLength, byte[] output, UnsignedIntRef outputLength);

    int SMSBA_FileDataStorage_EncryptFinal(Pointer context, byte[] input, int inputLength, byte[] output, UnsignedIntRef outputLength, byte[] header, UnsignedIntRef headerLength);

    int SMSBA_FileDataStorage_DecryptInit(Pointer service, PointerByReference context);

    int SMSBA_FileDataStorage_DecryptUpdate(Pointer context, byte[] input, int inputLength, byte[] output, UnsignedIntRef outputLength);

    int SMSBA_FileDataStorage_DecryptFinal(Pointer context, byte[] input, int inputLength, byte[] output, UnsignedIntRef outputLength);


    /**
     * JNA converts the String to a NUL-terminated byte string in its configured encoding, so
     * receiverLength should be a byte count: a two-character Chinese name takes six bytes in
     * UTF-8.
     */
    int SMSBA_P2P_DataEncrypt_Init(Pointer service, String receiver, int receiverLength, PointerByReference context, byte[] header, UnsignedIntRef headerLength);

    int SMSBA_P2P_DataEncrypt_Update(Pointer context, byte[] input, int inputLength, byte[] output, UnsignedIntRef outputLength);

    int SMSBA_P2P_DataEncrypt_Final(Pointer context, byte[] input, int inputLength, byte[] output, UnsignedIntRef outputLength);

    int SMSBA_P2P_DataDecrypt_Init(Pointer service, PointerByReference context);

    int SMSBA_P2P_DataDecrypt_Update(Pointer context, byte[] input, int inputLength, byte[] output, UnsignedIntRef outputLength);

    int SMSBA_P2P_DataDecrypt_Final(Pointer context, byte[] input, int inputLength, byte[] output, UnsignedIntRef outputLength);


    int SMSBA_P2P_FileEncrypt_Init(Pointer service, String receiver, int receiverLength, String filePath, int filePathLength, PointerByReference context, byte[] header, UnsignedIntRef headerLength);

    /**
     * Update takes no input, only an output buffer and a finished flag, since the data comes from
     * the file path given at Init.
     */
    int SMSBA_P2P_FileEncrypt_Update(Pointer context, byte[] output, UnsignedIntRef outputLength, UnsignedIntRef finished);

    int SMSBA_P2P_FileDecrypt_Init(Pointer service, String filePath, int filePathLength, PointerByReference context);

    /**
     * Update and Final take input but no output buffer, so the plaintext goes to the file path
     * given at Init.
     */
    int SMSBA_P2P_FileDecrypt_Update(Pointer context, byte[] input, int inputLength);

    int SMSBA_P2P_FileDecrypt_Final(Pointer context, byte[] input, int inputLength);


    int SMSBA_HashTransform(Pointer service, byte[] data, int dataLength, byte[] digest, int digestLength, byte[] output, UnsignedIntRef outputLength);


    /**
     * Two contexts are created, and Update and Final take both.
     */
    int SMSBA_HashTransform_Init(Pointer service, PointerByReference sourceContext, PointerByReference targetContext);

    int SMSBA_HashTransform_Update(Pointer sourceContext, Pointer targetContext, byte[] data, int dataLength);

    /**
     * The digest is passed as an input with its length, and the result goes to the separate output
     * buffer.
     */
    int SMSBA_HashTransform_Final(Pointer sourceContext, Pointer targetContext, byte[] data, int dataLength, byte[] digest, int digestLength, byte[] output, UnsignedIntRef outputLength);


    int SMSBA_SignTransform(Pointer service, byte[] data, int dataLength, byte[] signature, int signatureLength, byte[] output, UnsignedIntRef outputLength);

    int SMSBA_SignTransform_Init(Pointer service, PointerByReference sourceContext, PointerByReference targetContext);

    int SMSBA_SignTransform_Update(Pointer sourceContext, Pointer targetContext, byte[] data, int dataLength);

    int SMSBA_SignTransform_Final(Pointer sourceContext, Pointer targetContext, byte[] data, int dataLength, byte[] signature, int signatureLength, byte[] output, UnsignedIntRef outputLength);

    /**
     * Combines an algorithm code, both IVs, auth data and a target key handle in one call; the
     * Init variant takes the same setup and returns two contexts.
     */
    int SMSBA_SymEncTransform(Pointer service, byte[] sourceIv, int sourceIvLength, int algorithm, byte[] targetIv, int targetIvLength, byte[] authData, int authDataLength, byte[] input, int inputLength, Pointer targetKey, byte[] output, UnsignedIntRef outputLength);


    int SMSBA_SymEncTransform_Init(Pointer service, byte[] sourceIv, int sourceIvLength, int algorithm, byte[] targetIv, int targetIvLength, byte[] authData, int authDataLength, Pointer targetKey, PointerByReference sourceContext, PointerByReference targetContext);

    int SMSBA_SymEncTransform_Update(Pointer sourceContext, Pointer targetContext, byte[] input, int inputLength, byte[] output, UnsignedIntRef outputLength);

    int SMSBA_SymEncTransform_Final(Pointer sourceContext, Pointer targetContext, byte[] input, int inputLength, byte[] output, UnsignedIntRef outputLength);

    /**
     * The responder address is passed as a String together with the certificate and its issuer
     * certificate.
     */
    int SMSBA_VerifyCertFromOCSP(Pointer service, String ocspUrl, byte[] cert, int certLength, byte[] issuerCert, int issuerCertLength);


    /**
     * Takes no service. cert and certLength are raw Pointers, unlike SMSBA_EnumCertFromLDAP, so
     * the caller must allocate native memory for both.
     */
    int SMSBA_GetCertFromLDAP(String host, String port, String baseDn, String filter, String attribute, Pointer cert, Pointer certLength);

    int SMSBA_EnumCertFromLDAP(String host, String port, String baseDn, String filter, byte[] certs, UnsignedIntRef certsLength);


    /**
     * dataLength is a reference here because the read size is reported back; writing takes a plain
     * int length.
     */
    int SMSBA_ReadFileFromUSBKey(Pointer service, String fileName, byte[] data, UnsignedIntRef dataLength);

    int SMSBA_WriteFileToUSBKey(Pointer service, String fileName, byte[] data, int dataLength);

    int SMSBA_DeleteFileFromUSBKey(Pointer service, String fileName);


    /**
     * Takes only the service and no file name.
     */
    int SMSBA_UK_DeleteAllFile(Pointer service);


}
