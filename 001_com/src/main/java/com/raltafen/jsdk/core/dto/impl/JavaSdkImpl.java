/*
 * Wraps a native cryptographic service library for Java through JNA, turning byte arrays and Java
 * handle objects into the pointer and length arguments that HSMInterfaces.adopt expects. The calls
 * share one lifecycle. SMS_OpenService yields an HSMService, whose handle feeds the one-shot
 * operations and each Init method. Each Init yields a Context, whose handle the matching Update
 * and Final methods pass back. Most byte-returning methods call the library with a starting output
 * buffer and, when the return code equals DEFAULT_LENGTH_ERR, resize to the length the library
 * reported and call once more. Return codes are handed to the inherited RetCheck, and native
 * wrappers are released through freeBuffer, mostly in finally blocks.
 */
package com.raltafen.jsdk.core.dto.impl;

import com.raltafen.jsdk.core.dto.JavaSdkInterfaces;
import com.raltafen.jsdk.core.dto.hsm.HSMInterfaces;
import com.raltafen.jsdk.core.exp.HSMException;
import com.raltafen.jsdk.core.params.Context;
import com.raltafen.jsdk.core.params.HSMService;
import com.raltafen.jsdk.core.params.UnsignedInt;
import com.raltafen.jsdk.core.params.UnsignedIntRef;
import com.raltafen.jsdk.core.params.VoidByRef;
import com.raltafen.jsdk.core.util.ParamsCheck;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Inherits DataCheck, HSMServiceCheck, ContextCheck and RetCheck from ParamsCheck. Only a few
 * methods here call the argument checks; the rest pass their arguments to the library unchecked.
 */
public class JavaSdkImpl extends ParamsCheck implements JavaSdkInterfaces {

    /**
     * The return code this class treats as "output buffer too small". After it, the length
     * reference holds the size to allocate before the one retry. It is compared by equality only,
     * so any other code goes straight to RetCheck without a retry.
     */
    private static int DEFAULT_LENGTH_ERR = 0x00013880;

    /**
     * Starting size of the native output buffer for the encrypt, sign and digest paths; most
     * decrypt paths start from the input length instead. A start that is too small costs one extra
     * call, except in the digest methods, which never retry.
     */
    private static int DEFAULT_MEM_LEN = 64;

    /**
     * Preset into the in/out length of the digest calls so the library is told the capacity of the
     * 64-byte DEFAULT_MEM_LEN buffer. Changing one of the two values without the other makes the
     * stated capacity differ from the real buffer.
     */
    private static int DEFAULT_HASH_LEN = 64;

    private static int ENC_3rd_HeaderLen = 410;

    private static int ENC_3rd_P2PHeaderLen = 390412;

    /**
     * Singleton slot. It is volatile so that a thread passing getInstance's unlocked null test
     * sees a fully constructed object once the reference is non-null.
     */
    private static volatile JavaSdkInterfaces javaSdkInterfaces = null;

    /**
     * Buffer size for SMS_GetLastError: 1024 * 64 = 65536 bytes, which caps how much error text
     * can be returned.
     */
    private static int DEFAULT_BUFFER_SIZE = 1024 * 64;

    private static Logger logger = Logger.getGlobal();

    static {
        // Runs once at class load and changes the JVM-wide global logger rather than a private
        // one, so anything logged through Logger.getGlobal() below SEVERE is discarded for the
        // whole process.
        logger.setLevel(Level.SEVERE);
    }

    /**
     * Double-checked locking. The outer null test skips the lock once the instance exists. The
     * inner test, under the class lock, stops two threads that both saw null from building two
     * instances. Every caller therefore receives the same JavaSdkImpl.
     */
    public static JavaSdkInterfaces getInstance() {
        if (javaSdkInterfaces == null) {
            synchronized (JavaSdkImpl.class) {
                // Only the first thread to get here under the lock creates the instance; later
                // threads find it already set.
                if (javaSdkInterfaces == null) {
                    javaSdkInterfaces = new JavaSdkImpl();
                }
            }
        }
        return javaSdkInterfaces;
    }


    /**
     * Validates the id, then lets the library write a service handle into phService, which is
     * seeded with NULL. The handle is wrapped in an HSMService only after RetCheck has processed
     * the return code.
     */
    @Override
    public HSMService SMS_OpenService(String serviceId) throws HSMException {
        DataCheck(serviceId);
        PointerByReference phService = new PointerByReference(Pointer.NULL);
        int ret = HSMInterfaces.adopt.SMS_OpenService(serviceId, phService);
        RetCheck(ret);
        // phService.getValue() is read after the call because the library fills the reference
        // during it; reading it earlier would give the NULL seed.
        HSMService hsmService = new HSMService(phService.getValue());
        return hsmService;
    }


    /**
     * Runs HSMServiceCheck on the wrapper, then passes its raw handle to the library's close entry
     * and sends the result to RetCheck.
     */
    @Override
    public void SMS_CloseService(HSMService hsmService) throws HSMException {
        HSMServiceCheck(hsmService);
        int ret = HSMInterfaces.adopt.SMS_CloseService(hsmService.getServiceHandle());
        RetCheck(ret);
        hsmService.isDestroyFlag();
    }


    /**
     * Copies the library's last error text into a 65536-byte buffer and keeps only the bytes
     * before the first NUL. Example: a buffer starting 'k','e','y',0 gives i = 3 and a 3-byte
     * array; if no NUL appears, all 65536 bytes are kept. new String(byte[]) decodes with the
     * platform default charset, so non-ASCII text depends on that setting.
     */
    @Override
    public String SMS_GetLastError() throws HSMException {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int bufferLen = DEFAULT_BUFFER_SIZE;
        byte[] error = null;
        int i = 0;
        // The full array length is passed as the capacity, so the library may fill the whole
        // buffer.
        int ret = HSMInterfaces.adopt.SMS_GetLastError(buffer, bufferLen);
        if (ret == 0) {
            // The scan runs only when the call returned 0; i ends as the number of bytes before
            // the terminator.
            for (byte b : buffer) {
                if (b == '\0')
                    break;
                i++;
            }
            error = new byte[i];
            System.arraycopy(buffer, 0, error, 0, i);
        }
        RetCheck(ret);
        return new String(error);
    }

    /**
     * Sizes with a Java array instead of a native wrapper. The first call passes a null output
     * with length 0. If it returns DEFAULT_LENGTH_ERR, a byte array of the reported length is
     * allocated for the second call. Math.toIntExact throws ArithmeticException if the reported
     * length does not fit in an int, rather than truncating it. When the first call returns any
     * other code, midData is still null when it reaches DataIntercept.
     */
    @Override
    public byte[] SMS_FileDataStorage_Encrypt(HSMService hsmService, String szResId, byte[] inData) throws HSMException {
        HSMServiceCheck(hsmService);
        DataCheck(szResId, inData);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0L);
        int ret = HSMInterfaces.adopt.SMS_FileDataStorage_Encrypt(hsmService.getServiceHandle(), szResId, inData, inData.length, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMInterfaces.adopt.SMS_FileDataStorage_Encrypt(hsmService.getServiceHandle(), szResId, inData, inData.length, midData, pOutDataLen);
        }
        RetCheck(ret);
        // DataIntercept receives both the output array and the length reference as left by the
        // last call.
        byte[] pOut = DataIntercept(midData, pOutDataLen);
        // Released only after DataIntercept has used the length reference.
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * Starts multi-part storage encryption. After the service and id checks, the library writes a
     * context handle into phContex. That handle becomes the Context that
     * SMS_FileDataStorage_EncryptUpdate and SMS_FileDataStorage_EncryptFinal pass back later.
     */
    @Override
    public Context SMS_FileDataStorage_EncryptInit(HSMService hsmService, String szResId) throws HSMException {
        HSMServiceCheck(hsmService);
        DataCheck(szResId);
        PointerByReference phContex = new PointerByReference(Pointer.NULL);
        int ret = HSMInterfaces.adopt.SMS_FileDataStorage_EncryptInit(hsmService.getServiceHandle(), szResId, phContex);
        RetCheck(ret);
        return new Context(phContex.getValue());
    }

    /**
     * Uses the same null-buffer sizing as the one-shot storage encrypt, but keyed on the Context
     * handle. Each call returns the output the library produced for this chunk.
     */
    @Override
    public byte[] SMS_FileDataStorage_EncryptUpdate(Context context, byte[] inData) throws HSMException {
        ContextCheck(context);
        DataCheck(inData);
        byte[] midData = null;
        UnsignedIntRef pOutDataLen = new UnsignedIntRef(0L);
        int ret = HSMInterfaces.adopt.SMS_FileDataStorage_EncryptUpdate(context.gethContext(), inData, inData.length, midData, pOutDataLen);
        if (ret == DEFAULT_LENGTH_ERR) {
            midData = new byte[Math.toIntExact(pOutDataLen.getValue())];
            ret = HSMInterfaces.adopt.SMS_FileDataStorage_EncryptUpdate(context.gethContext(), inData, inData.length, midData, pOutDataLen);
        }
        RetCheck(ret);
        byte[] pOut = DataIntercept(midData, pOutDataLen);
        pOutDataLen.freeBuffer();
        return pOut;
    }

    /**
     * Finishes a storage-encryption context using native wrappers, with the output starting at
     * DEFAULT_MEM_LEN (64) bytes. Example: if the first call returns DEFAULT_LENGTH_ERR with
     * outdataLen at 80, setMemory grows the buffer to 80, the second call fills it, and
     * getBuffer(80) yields 80 bytes. No argument checks are made here, unlike EncryptUpdate.
     */
    @Override
    public byte[] SMS_FileDataStorage_EncryptFinal(Context context, byte[] inData) throws HSMException {
        VoidByRef indataByRef = new VoidByRef(inData);
        UnsignedInt indataLen = new UnsignedInt(inData.length);
        VoidByRef outByref = new VoidByRef(DEFAULT_MEM_LEN);
        UnsignedIntRef outdataLen = new UnsignedIntRef();
        try {
            int ret = HSMInterfaces.adopt.SMS_FileDataStorage_EncryptFinal(context.gethContext(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            if (ret == DEFAULT_LENGTH_ERR) {
                //若长度不够则重新申请长度
                outByref.setMemory(outdataLen.getValue());
                // getPointer() is called again for the retry instead of reusing the first call's
                // value, so it reflects the buffer after setMemory.
                ret = HSMInterfaces.adopt.SMS_FileDataStorage_EncryptFinal(context.gethContext(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            }
            RetCheck(ret);
            // The result length comes from outdataLen as set by the last call, not from the size
            // the buffer was allocated with.
            byte[] outData = outByref.getBuffer(outdataLen.getValue());
            return outData;
        } finally {
            // The finally block runs on success and when RetCheck or a native call throws, so all
            // three wrappers are released on every exit.
            outByref.freeBuffer();
            outdataLen.freeBuffer();
            indataByRef.freeBuffer();
        }
    }

    /**
     * One-shot storage decryption with the output buffer starting at inData.length rather than
     * DEFAULT_MEM_LEN. The DEFAULT_LENGTH_ERR retry grows it when the library reports a larger
     * size. Unlike the one-shot encrypt, no DataCheck or HSMServiceCheck runs first.
     */
    @Override
    public byte[] SMS_FileDataStorage_Decrypt(HSMService hsmService, String szResId, byte[] inData) throws HSMException {
        VoidByRef indataByRef = new VoidByRef(inData);
        UnsignedInt indataLen = new UnsignedInt(inData.length);
        VoidByRef outByref = new VoidByRef(inData.length);
        UnsignedIntRef outdataLen = new UnsignedIntRef();
        try {
            int ret = HSMInterfaces.adopt.SMS_FileDataStorage_Decrypt(hsmService.getServiceHandle(), szResId, indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            if (ret == DEFAULT_LENGTH_ERR) {
                outByref.setMemory(outdataLen.getValue());
                ret = HSMInterfaces.adopt.SMS_FileDataStorage_Decrypt(hsmService.getServiceHandle(), szResId, indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            }
            RetCheck(ret);
            byte[] encData = outByref.getBuffer(outdataLen.getValue());
            return encData;
        } finally {
            outByref.freeBuffer();
            outdataLen.freeBuffer();
            indataByRef.freeBuffer();
        }
    }

    /**
     * Opens a decryption context for the resource id. The handle written into phContex is what
     * DecryptUpdate and DecryptFinal send back through context.gethContext().
     */
    @Override
    public Context SMS_FileDataStorage_DecryptInit(HSMService hsmService, String szResId) throws HSMException {
        PointerByReference phContex = new PointerByReference(Pointer.NULL);

        int ret = HSMInterfaces.adopt.SMS_FileDataStorage_DecryptInit(hsmService.getServiceHandle(), szResId, phContex);
        RetCheck(ret);
        return new Context(phContex.getValue());
    }

    /**
     * Decrypts one chunk under an open context, with the output first sized to the chunk. Example:
     * a 4096-byte chunk gets a 4096-byte buffer, which is regrown to outdataLen only if the
     * library answers DEFAULT_LENGTH_ERR.
     */
    @Override
    public byte[] SMS_FileDataStorage_DecryptUpdate(Context context, byte[] inData) throws HSMException {
        VoidByRef indataByRef;
        UnsignedInt indataLen;
        indataByRef = new VoidByRef(inData);
        indataLen = new UnsignedInt(inData.length);
        VoidByRef outByref = new VoidByRef(inData.length);
        UnsignedIntRef outdataLen = new UnsignedIntRef();
        try {
            int ret = HSMInterfaces.adopt.SMS_FileDataStorage_DecryptUpdate(context.gethContext(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            if (DEFAULT_LENGTH_ERR == ret) {
                //若长度不够则重新申请长度
                outByref.setMemory(outdataLen.getValue());
                ret = HSMInterfaces.adopt.SMS_FileDataStorage_DecryptUpdate(context.gethContext(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            }
            RetCheck(ret);
            byte[] outData = outByref.getBuffer(outdataLen.getValue());
            return outData;
        } finally {
            indataByRef.freeBuffer();
            outByref.freeBuffer();
            outdataLen.freeBuffer();
        }
    }

    /**
     * Completes the decryption context; its input length again seeds the output buffer. Init,
     * Update and Final all use the same handle, so they must share one Context.
     */
    @Override
    public byte[] SMS_FileDataStorage_DecryptFinal(Context context, byte[] inData) throws HSMException {

        VoidByRef indataByRef = new VoidByRef(inData);
        UnsignedInt indataLen = new UnsignedInt(inData.length);
        VoidByRef outByref = new VoidByRef(inData.length);
        UnsignedIntRef outdataLen = new UnsignedIntRef();
        try {
            int ret = HSMInterfaces.adopt.SMS_FileDataStorage_DecryptFinal(context.gethContext(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            if (DEFAULT_LENGTH_ERR == ret) {
                outByref.setMemory(outdataLen.getValue());
                ret = HSMInterfaces.adopt.SMS_FileDataStorage_DecryptFinal(context.gethContext(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            }
            RetCheck(ret);
            byte[] outData = outByref.getBuffer(outdataLen.getValue());
            return outData;
        } finally {
            indataByRef.freeBuffer();
            outByref.freeBuffer();
            outdataLen.freeBuffer();
        }

    }

    /**
     * One-shot encryption for a resource id through the item-storage entry point. Its shape
     * matches the storage encrypt-final path, with output starting at 64 bytes and one retry on
     * DEFAULT_LENGTH_ERR.
     */
    @Override
    public byte[] SMS_ItemDataStorage_Encrypt(HSMService hsmService, String szResId, byte[] inData) throws HSMException {
        VoidByRef indataByRef = new VoidByRef(inData);
        UnsignedInt indataLen = new UnsignedInt(inData.length);
        VoidByRef outByref = new VoidByRef(DEFAULT_MEM_LEN);
        UnsignedIntRef outdataLen = new UnsignedIntRef();
        try {
            int ret = HSMInterfaces.adopt.SMS_ItemDataStorage_Encrypt(hsmService.getServiceHandle(), szResId, indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            if (DEFAULT_LENGTH_ERR == ret) {
                //若长度不够则重新申请长度
                outByref.setMemory(outdataLen.getValue());
                ret = HSMInterfaces.adopt.SMS_ItemDataStorage_Encrypt(hsmService.getServiceHandle(), szResId, indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            }
            RetCheck(ret);
            byte[] encData = outByref.getBuffer(outdataLen.getValue());
            return encData;
        } finally {
            outByref.freeBuffer();
            indataByRef.freeBuffer();
            outdataLen.freeBuffer();
        }
    }

    /**
     * Item-storage counterpart of SMS_ItemDataStorage_Encrypt. Its output buffer starts at the
     * ciphertext's length.
     */
    @Override
    public byte[] SMS_ItemDataStorage_Decrypt(HSMService hsmService, String szResId, byte[] inData) throws HSMException {
        VoidByRef indataByRef = new VoidByRef(inData);
        UnsignedInt indataLen = new UnsignedInt(inData.length);
        VoidByRef outByref = new VoidByRef(inData.length);
        UnsignedIntRef outdataLen = new UnsignedIntRef();
        try {
            int ret = HSMInterfaces.adopt.SMS_ItemDataStorage_Decrypt(hsmService.getServiceHandle(), szResId, indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            if (ret == DEFAULT_LENGTH_ERR) {
                outByref.setMemory(outdataLen.getValue());
                ret = HSMInterfaces.adopt.SMS_ItemDataStorage_Decrypt(hsmService.getServiceHandle(), szResId, indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            }
            RetCheck(ret);
            byte[] encData = outByref.getBuffer(outdataLen.getValue());
            return encData;
        } finally {
            outByref.freeBuffer();
            indataByRef.freeBuffer();
            outdataLen.freeBuffer();
        }

    }

    /**
     * Encrypts for the user named by szUserId. If the first call returns 0, the 64-byte buffer
     * already holds the result and is read using outdataLen. Only DEFAULT_LENGTH_ERR triggers the
     * resize.
     */
    @Override
    public byte[] SMS_FileDataTransfer_Encrypt(HSMService hsmService, String szUserId, byte[] inData) throws HSMException {
        VoidByRef indataByRef = new VoidByRef(inData);
        UnsignedInt indataLen = new UnsignedInt(inData.length);
        VoidByRef outByref = new VoidByRef(DEFAULT_MEM_LEN);
        UnsignedIntRef outdataLen = new UnsignedIntRef();
        try {
            //首次查询使用的内存空间-正常情况下为0x00013880，执行第二次查询
            int ret = HSMInterfaces.adopt.SMS_FileDataTransfer_Encrypt(hsmService.getServiceHandle(), szUserId, indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            if (ret == DEFAULT_LENGTH_ERR) {
                //第二次查询使用的内存空间
                outByref.setMemory(outdataLen.getValue());
                //第二次查询
                ret = HSMInterfaces.adopt.SMS_FileDataTransfer_Encrypt(hsmService.getServiceHandle(), szUserId, indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);

            }
            RetCheck(ret);
            byte[] encData = outByref.getBuffer(outdataLen.getValue());
            return encData;
        } finally {
            outByref.freeBuffer();
            indataByRef.freeBuffer();
            outdataLen.freeBuffer();
        }
    }

    /**
     * Binds a new encryption context to szUserId. The later Update and Final methods take no user
     * id, so the recipient is set only here.
     */
    @Override
    public Context SMS_FileDataTransfer_EncryptInit(HSMService hsmService, String szUserId) throws HSMException {
        PointerByReference phContex = new PointerByReference(Pointer.NULL);

        int ret = HSMInterfaces.adopt.SMS_FileDataTransfer_EncryptInit(hsmService.getServiceHandle(), szUserId, phContex);
        RetCheck(ret);

        Context context = new Context(phContex.getValue());
        return context;
    }

    /**
     * Each chunk allocates and releases its own wrappers. Between Update calls, nothing carries
     * over on the Java side except the handle inside the Context.
     */
    @Override
    public byte[] SMS_FileDataTransfer_EncryptUpdate(Context context, byte[] inData) throws HSMException {
        VoidByRef indataByRef = new VoidByRef(inData);
        UnsignedInt indataLen = new UnsignedInt(inData.length);
        VoidByRef outByref = new VoidByRef(DEFAULT_MEM_LEN);
        UnsignedIntRef outdataLen = new UnsignedIntRef();

        try {

            int ret = HSMInterfaces.adopt.SMS_FileDataTransfer_EncryptUpdate(context.gethContext(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            if (ret == DEFAULT_LENGTH_ERR) {
                //若长度不够则重新申请长度
                outByref.setMemory(outdataLen.getValue());
                ret = HSMInterfaces.adopt.SMS_FileDataTransfer_EncryptUpdate(context.gethContext(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            }
            RetCheck(ret);
            byte[] outData = outByref.getBuffer(outdataLen.getValue());
            return outData;
        } finally {
            outByref.freeBuffer();
            outdataLen.freeBuffer();
            indataByRef.freeBuffer();
        }
    }

    /**
     * Final step for the transfer-encryption context. Its returned bytes are whatever the library
     * emits through outdataLen on closing the context.
     */
    @Override
    public byte[] SMS_FileDataTransfer_EncryptFinal(Context context, byte[] inData) throws HSMException {

        VoidByRef indataByRef = new VoidByRef(inData);
        UnsignedInt indataLen = new UnsignedInt(inData.length);
        VoidByRef outByref = new VoidByRef(DEFAULT_MEM_LEN);
        UnsignedIntRef outdataLen = new UnsignedIntRef();
        try {
            int ret = HSMInterfaces.adopt.SMS_FileDataTransfer_EncryptFinal(context.gethContext(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            if (ret == DEFAULT_LENGTH_ERR) {
                //若长度不够则重新申请长度
                outByref.setMemory(outdataLen.getValue());
                ret = HSMInterfaces.adopt.SMS_FileDataTransfer_EncryptFinal(context.gethContext(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            }
            RetCheck(ret);
            byte[] outData = outByref.getBuffer(outdataLen.getValue());
            return outData;
        } finally {
            outByref.freeBuffer();
            indataByRef.freeBuffer();
            outdataLen.freeBuffer();
        }

    }

    /**
     * Unlike the encrypt side, it takes no user id: only the service handle and the ciphertext go
     * to the library.
     */
    @Override
    public byte[] SMS_FileDataTransfer_Decrypt(HSMService hsmService, byte[] inData) throws HSMException {
        VoidByRef indataByRef = new VoidByRef(inData);
        UnsignedInt indataLen = new UnsignedInt(inData.length);
        VoidByRef outByref = new VoidByRef(inData.length);
        UnsignedIntRef outdataLen = new UnsignedIntRef();
        try {
            int ret = HSMInterfaces.adopt.SMS_FileDataTransfer_Decrypt(hsmService.getServiceHandle(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            if (ret == DEFAULT_LENGTH_ERR) {
                outByref.setMemory(outdataLen.getValue());
                ret = HSMInterfaces.adopt.SMS_FileDataTransfer_Decrypt(hsmService.getServiceHandle(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            }
            RetCheck(ret);
            byte[] encData = outByref.getBuffer(outdataLen.getValue());
            return encData;

        } finally {
            outByref.freeBuffer();
            outdataLen.freeBuffer();
            indataByRef.freeBuffer();
        }

    }

    /**
     * Creates a decryption context from the service handle alone, matching the one-shot transfer
     * decrypt, which also has no user id.
     */
    @Override
    public Context SMS_FileDataTransfer_DecryptInit(HSMService hsmService) throws HSMException {
        PointerByReference phContex = new PointerByReference(Pointer.NULL);

        int ret = HSMInterfaces.adopt.SMS_FileDataTransfer_DecryptInit(hsmService.getServiceHandle(), phContex);
        RetCheck(ret);
        return new Context(phContex.getValue());
    }

    /**
     * Chunk step for the transfer decryption context. Output sizing starts at the chunk's length
     * and is regrown on DEFAULT_LENGTH_ERR.
     */
    @Override
    public byte[] SMS_FileDataTransfer_DecryptUpdate(Context context, byte[] inData) throws HSMException {
        VoidByRef indataByRef = new VoidByRef(inData);
        UnsignedInt indataLen = new UnsignedInt(inData.length);
        VoidByRef outByref = new VoidByRef(inData.length);
        UnsignedIntRef outdataLen = new UnsignedIntRef();
        try {
            int ret = HSMInterfaces.adopt.SMS_FileDataTransfer_DecryptUpdate(context.gethContext(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            if (ret == DEFAULT_LENGTH_ERR) {
                outByref.setMemory(outdataLen.getValue());
                ret = HSMInterfaces.adopt.SMS_FileDataTransfer_DecryptUpdate(context.gethContext(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            }
            RetCheck(ret);
            byte[] outData = outByref.getBuffer(outdataLen.getValue());
            return outData;
        } finally {
            outByref.freeBuffer();
            outdataLen.freeBuffer();
            indataByRef.freeBuffer();
        }
    }

    /**
     * Closes the transfer decryption context and returns the bytes reported through outdataLen on
     * the last call.
     */
    @Override
    public byte[] SMS_FileDataTransfer_DecryptFinal(Context context, byte[] inData) throws HSMException {
        VoidByRef indataByRef = new VoidByRef(inData);
        UnsignedInt indataLen = new UnsignedInt(inData.length);
        VoidByRef outByref = new VoidByRef(inData.length);
        UnsignedIntRef outdataLen = new UnsignedIntRef();
        try {
            int ret = HSMInterfaces.adopt.SMS_FileDataTransfer_DecryptFinal(context.gethContext(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            if (ret == DEFAULT_LENGTH_ERR) {
                outByref.setMemory(outdataLen.getValue());
                ret = HSMInterfaces.adopt.SMS_FileDataTransfer_DecryptFinal(context.gethContext(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            }
            RetCheck(ret);
            byte[] outData = outByref.getBuffer(outdataLen.getValue());
            return outData;
        } finally {
            outByref.freeBuffer();
            indataByRef.freeBuffer();
            outdataLen.freeBuffer();
        }
    }

    /**
     * Encrypts for a set of users plus a data tag. Each id is appended followed by '#', so ["u1",
     * "u2"] becomes "u1#u2#" with a trailing separator. An empty list gives "", and a null list
     * throws NullPointerException in the loop. An id that itself contains '#' is appended
     * unchanged.
     */
    @Override
    public byte[] SMS_DataIsolation_Encrypt(HSMService hsmService, List<String> userIdList, String dataTag, byte[] inData) throws HSMException {
        VoidByRef indataByRef = new VoidByRef(inData);
        UnsignedInt indataLen = new UnsignedInt(inData.length);
        VoidByRef outByref = new VoidByRef(DEFAULT_MEM_LEN);
        UnsignedIntRef outdataLen = new UnsignedIntRef();


        StringBuilder useIds = new StringBuilder();
        for (String userId : userIdList) {
            useIds.append(userId);
            useIds.append("#");
        }

        try {
            // useIds.toString() is evaluated separately for each call, but both calls get the same
            // text because the builder is not changed between them.
            int ret = HSMInterfaces.adopt.SMS_DataIsolation_Encrypt(hsmService.getServiceHandle(), useIds.toString(), dataTag, indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            if (ret == DEFAULT_LENGTH_ERR) {
                outByref.setMemory(outdataLen.getValue());
                ret = HSMInterfaces.adopt.SMS_DataIsolation_Encrypt(hsmService.getServiceHandle(), useIds.toString(), dataTag, indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);

            }
            RetCheck(ret);
            byte[] encData = outByref.getBuffer(outdataLen.getValue());
            return encData;
        } finally {
            outByref.freeBuffer();
            indataByRef.freeBuffer();
            outdataLen.freeBuffer();
        }
    }

    /**
     * Takes no user list or tag. Its output starts at 64 bytes, whereas every other decrypt method
     * here starts from the input length.
     */
    @Override
    public byte[] SMS_DataIsolation_Decrypt(HSMService hsmService, byte[] inData) throws HSMException {
        VoidByRef indataByRef = new VoidByRef(inData);
        UnsignedInt indataLen = new UnsignedInt(inData.length);
        VoidByRef outByref = new VoidByRef(DEFAULT_MEM_LEN);
        UnsignedIntRef outdataLen = new UnsignedIntRef();
        try {
            int ret = HSMInterfaces.adopt.SMS_DataIsolation_Decrypt(hsmService.getServiceHandle(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            if (ret == DEFAULT_LENGTH_ERR) {
                outByref.setMemory(outdataLen.getValue());
                ret = HSMInterfaces.adopt.SMS_DataIsolation_Decrypt(hsmService.getServiceHandle(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            }
            RetCheck(ret);
            byte[] encData = outByref.getBuffer(outdataLen.getValue());
            return encData;

        } finally {
            outByref.freeBuffer();
            indataByRef.freeBuffer();
            outdataLen.freeBuffer();
        }
    }

    /**
     * Builds the same '#'-terminated id string as SMS_DataIsolation_Encrypt and binds it, with
     * dataTag, to a new context. The join is duplicated, so a change to its format belongs in both
     * methods to keep one-shot and multi-part encryption consistent.
     */
    @Override
    public Context SMS_DataIsolation_EncryptInit(HSMService hsmService, List<String> userIdList, String dataTag) throws HSMException {
        PointerByReference phContex = new PointerByReference(Pointer.NULL);
        StringBuilder useIds = new StringBuilder();
        for (String userId : userIdList) {
            useIds.append(userId);
            useIds.append("#");
        }
        int ret = HSMInterfaces.adopt.SMS_DataIsolation_EncryptInit(hsmService.getServiceHandle(), useIds.toString(), dataTag, phContex);
        RetCheck(ret);
        Context context = new Context(phContex.getValue());
        return context;
    }

    /**
     * Chunk step under the data-isolation context. Output starts at 64 bytes and is regrown on
     * DEFAULT_LENGTH_ERR.
     */
    @Override
    public byte[] SMS_DataIsolation_EncryptUpdate(Context context, byte[] inData) throws HSMException {
        VoidByRef indataByRef = new VoidByRef(inData);
        UnsignedInt indataLen = new UnsignedInt(inData.length);
        VoidByRef outByref = new VoidByRef(DEFAULT_MEM_LEN);
        UnsignedIntRef outdataLen = new UnsignedIntRef();
        try {
            int ret = HSMInterfaces.adopt.SMS_DataIsolation_EncryptUpdate(context.gethContext(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            if (ret == DEFAULT_LENGTH_ERR) {
                outByref.setMemory(outdataLen.getValue());
                ret = HSMInterfaces.adopt.SMS_DataIsolation_EncryptUpdate(context.gethContext(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            }
            RetCheck(ret);

            byte[] outData = outByref.getBuffer(outdataLen.getValue());

            return outData;
        } finally {
            outByref.freeBuffer();
            outdataLen.freeBuffer();
            indataByRef.freeBuffer();
        }

    }

    /**
     * Closes the data-isolation encryption context using the same 64-byte start and single retry
     * as the Update step.
     */
    @Override
    public byte[] SMS_DataIsolation_EncryptFinal(Context context, byte[] inData) throws HSMException {
        VoidByRef indataByRef = new VoidByRef(inData);
        UnsignedInt indataLen = new UnsignedInt(inData.length);
        VoidByRef outByref = new VoidByRef(DEFAULT_MEM_LEN);
        UnsignedIntRef outdataLen = new UnsignedIntRef();

        try {
            int ret = HSMInterfaces.adopt.SMS_DataIsolation_EncryptFinal(context.gethContext(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            if (ret == DEFAULT_LENGTH_ERR) {
                outByref.setMemory(outdataLen.getValue());
                ret = HSMInterfaces.adopt.SMS_DataIsolation_EncryptFinal(context.gethContext(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            }
            RetCheck(ret);

            byte[] outData = outByref.getBuffer(outdataLen.getValue());

            return outData;
        } finally {
            outByref.freeBuffer();
            outdataLen.freeBuffer();
            indataByRef.freeBuffer();
        }

    }

    /**
     * Needs only the service handle; the user list and tag given at encryption time are not passed
     * again.
     */
    @Override
    public Context SMS_DataIsolation_DecryptInit(HSMService hsmService) throws HSMException {
        PointerByReference phContex = new PointerByReference(Pointer.NULL);
        int ret = HSMInterfaces.adopt.SMS_DataIsolation_DecryptInit(hsmService.getServiceHandle(), phContex);
        RetCheck(ret);
        return new Context(phContex.getValue());
    }

    /**
     * Chunk step for the data-isolation decryption context, sized from the chunk's length.
     */
    @Override
    public byte[] SMS_DataIsolation_DecryptUpdate(Context context, byte[] inData) throws HSMException {
        VoidByRef indataByRef = new VoidByRef(inData);
        UnsignedInt indataLen = new UnsignedInt(inData.length);
        VoidByRef outByref = new VoidByRef(inData.length);
        UnsignedIntRef outdataLen = new UnsignedIntRef();
        try {
            int ret = HSMInterfaces.adopt.SMS_DataIsolation_DecryptUpdate(context.gethContext(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            if (ret == DEFAULT_LENGTH_ERR) {
                outByref.setMemory(outdataLen.getValue());
                ret = HSMInterfaces.adopt.SMS_DataIsolation_DecryptUpdate(context.gethContext(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            }
            RetCheck(ret);
            byte[] outData = outByref.getBuffer(outdataLen.getValue());
            return outData;
        } finally {
            outByref.freeBuffer();
            outdataLen.freeBuffer();
            indataByRef.freeBuffer();
        }
    }

    /**
     * Finishes the data-isolation decryption context, reading the length the last call left in
     * outdataLen.
     */
    @Override
    public byte[] SMS_DataIsolation_DecryptFinal(Context context, byte[] inData) throws HSMException {

        VoidByRef indataByRef = new VoidByRef(inData);
        UnsignedInt indataLen = new UnsignedInt(inData.length);
        VoidByRef outByref = new VoidByRef(inData.length);
        UnsignedIntRef outdataLen = new UnsignedIntRef();
        try {
            int ret = HSMInterfaces.adopt.SMS_DataIsolation_DecryptFinal(context.gethContext(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            if (ret == DEFAULT_LENGTH_ERR) {
                outByref.setMemory(outdataLen.getValue());
                ret = HSMInterfaces.adopt.SMS_DataIsolation_DecryptFinal(context.gethContext(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            }
            RetCheck(ret);
            byte[] outData = outByref.getBuffer(outdataLen.getValue());
            return outData;
        } finally {
            outByref.freeBuffer();
            indataByRef.freeBuffer();
            outdataLen.freeBuffer();
        }
    }

    /**
     * One-shot message encryption for szUserId. There is no Init/Update/Final set for this entry
     * point in this class.
     */
    @Override
    public byte[] SMS_MsgDataTransfer_Encrypt(HSMService hsmService, String szUserId, byte[] inData) throws HSMException {
        VoidByRef indataByRef = new VoidByRef(inData);
        UnsignedInt indataLen = new UnsignedInt(inData.length);
        VoidByRef outByref = new VoidByRef(DEFAULT_MEM_LEN);
        UnsignedIntRef outdataLen = new UnsignedIntRef();
        try {
            int ret = HSMInterfaces.adopt.SMS_MsgDataTransfer_Encrypt(hsmService.getServiceHandle(), szUserId, indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            if (ret == DEFAULT_LENGTH_ERR) {
                outByref.setMemory(outdataLen.getValue());
                ret = HSMInterfaces.adopt.SMS_MsgDataTransfer_Encrypt(hsmService.getServiceHandle(), szUserId, indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            }
            RetCheck(ret);
            byte[] encData = outByref.getBuffer(outdataLen.getValue());
            return encData;

        } finally {
            outByref.freeBuffer();
            outdataLen.freeBuffer();
            indataByRef.freeBuffer();
        }
    }

    /**
     * Unlike SMS_FileDataTransfer_Decrypt, this decrypt also passes szUserId to the library.
     */
    @Override
    public byte[] SMS_MsgDataTransfer_Decrypt(HSMService hsmService, String szUserId, byte[] inData) throws HSMException {
        VoidByRef indataByRef = new VoidByRef(inData);
        UnsignedInt indataLen = new UnsignedInt(inData.length);
        VoidByRef outByref = new VoidByRef(inData.length);
        UnsignedIntRef outdataLen = new UnsignedIntRef();
        try {
            int ret = HSMInterfaces.adopt.SMS_MsgDataTransfer_Decrypt(hsmService.getServiceHandle(), szUserId, indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            if (ret == DEFAULT_LENGTH_ERR) {
                outByref.setMemory(outdataLen.getValue());
                ret = HSMInterfaces.adopt.SMS_MsgDataTransfer_Decrypt(hsmService.getServiceHandle(), szUserId, indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            }
            RetCheck(ret);

            byte[] encData = outByref.getBuffer(outdataLen.getValue());

            return encData;

        } finally {
            outByref.freeBuffer();
            outdataLen.freeBuffer();
            indataByRef.freeBuffer();
        }
    }

    /**
     * Hashes inData in a single call with no resize retry. outdataLen is preset to
     * DEFAULT_HASH_LEN (64), the capacity of the 64-byte buffer, and its value after the call
     * decides how many bytes getBuffer returns. Example: if the library sets it to 32, a 32-byte
     * array comes back. A DEFAULT_LENGTH_ERR result here goes directly to RetCheck.
     */
    @Override
    public byte[] SMS_Digest(HSMService hsmService, byte[] inData) throws HSMException {
        VoidByRef indataByRef = new VoidByRef(inData);
        UnsignedInt indataLen = new UnsignedInt(inData.length);
        VoidByRef outByref = new VoidByRef(DEFAULT_MEM_LEN);
        UnsignedIntRef outdataLen = new UnsignedIntRef(DEFAULT_HASH_LEN);
        try {
            int ret = HSMInterfaces.adopt.SMS_Digest(hsmService.getServiceHandle(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            RetCheck(ret);
            byte[] outData = outByref.getBuffer(outdataLen.getValue());
            return outData;
        } finally {
            outByref.freeBuffer();
            indataByRef.freeBuffer();
            outdataLen.freeBuffer();
        }

    }

    /**
     * Opens a digest context from the service handle; the Context returned is what
     * SMS_DigestUpdate and SMS_DigestFinal pass back.
     */
    @Override
    public Context SMS_DigestInit(HSMService hsmService) throws HSMException {
        PointerByReference phContex = new PointerByReference(Pointer.NULL);

        int ret = HSMInterfaces.adopt.SMS_DigestInit(hsmService.getServiceHandle(), phContex);

        RetCheck(ret);
        return new Context(phContex.getValue());
    }

    /**
     * Feeds a chunk into the digest context. No output is read back, so the running hash stays in
     * the native context until SMS_DigestFinal.
     */
    @Override
    public void SMS_DigestUpdate(Context context, byte[] inData) throws HSMException {
        VoidByRef indataByRef = new VoidByRef(inData);
        UnsignedInt indataLen = new UnsignedInt(inData.length);
        try {
            int ret = HSMInterfaces.adopt.SMS_DigestUpdate(context.gethContext(), indataByRef.getPointer(), indataLen);
            RetCheck(ret);
        } finally {
            indataByRef.freeBuffer();
        }
    }

    /**
     * Like SMS_Digest, it makes one call with a 64-byte buffer and a length preset to 64, and does
     * not retry. inData goes in with the final call.
     */
    @Override
    public byte[] SMS_DigestFinal(Context context, byte[] inData) throws HSMException {

        VoidByRef indataByRef = new VoidByRef(inData);
        UnsignedInt indataLen = new UnsignedInt(inData.length);
        VoidByRef outByref = new VoidByRef(DEFAULT_MEM_LEN);
        UnsignedIntRef outdataLen = new UnsignedIntRef(DEFAULT_HASH_LEN);
        try {
            int ret = HSMInterfaces.adopt.SMS_DigestFinal(context.gethContext(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            RetCheck(ret);
            byte[] outData = outByref.getBuffer(outdataLen.getValue());
            return outData;
        } finally {
            indataByRef.freeBuffer();
            outByref.freeBuffer();
            outdataLen.freeBuffer();
        }
    }

    /**
     * Signs inData in one call. The signature starts in a 64-byte buffer and is regrown once on
     * DEFAULT_LENGTH_ERR.
     */
    @Override
    public byte[] SMS_WrapSign(HSMService hService, byte[] inData) throws HSMException {
        VoidByRef indataByRef = new VoidByRef(inData);
        UnsignedInt indataLen = new UnsignedInt(inData.length);
        VoidByRef outByref = new VoidByRef(DEFAULT_MEM_LEN);
        UnsignedIntRef outdataLen = new UnsignedIntRef();
        try {
            int ret = HSMInterfaces.adopt.SMS_WrapSign(hService.getServiceHandle(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            if (ret == DEFAULT_LENGTH_ERR) {
                outByref.setMemory(outdataLen.getValue());
                ret = HSMInterfaces.adopt.SMS_WrapSign(hService.getServiceHandle(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            }
            RetCheck(ret);
            byte[] outData = outByref.getBuffer(outdataLen.getValue());
            return outData;

        } finally {
            outByref.freeBuffer();
            indataByRef.freeBuffer();
            outdataLen.freeBuffer();
        }
    }

    /**
     * The signature is passed as input in outByref, with a by-value length, so nothing is read
     * back. The method returns true whenever RetCheck returns normally and has no path that
     * returns false. Any rejection by the library reaches the caller only through RetCheck.
     */
    @Override
    public boolean SMS_WrapVerify(HSMService hService, byte[] inData, byte[] inSignData) throws HSMException {
        VoidByRef indataByRef = new VoidByRef(inData);
        UnsignedInt indataLen = new UnsignedInt(inData.length);
        VoidByRef outByref = new VoidByRef(inSignData);
        UnsignedInt outdataLen = new UnsignedInt(inSignData.length);
        try {
            int ret = HSMInterfaces.adopt.SMS_WrapVerify(hService.getServiceHandle(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            RetCheck(ret);
            return true;

        } finally {
            indataByRef.freeBuffer();
            outByref.freeBuffer();
        }
    }

    /**
     * Opens a signing context whose handle SMS_WrapSignUpdate and SMS_WrapSignFinal pass back.
     */
    @Override
    public Context SMS_WrapSignInit(HSMService hService) throws HSMException {
        PointerByReference phContex = new PointerByReference(Pointer.NULL);

        int ret = HSMInterfaces.adopt.SMS_WrapSignInit(hService.getServiceHandle(), phContex);
        RetCheck(ret);
        return new Context(phContex.getValue());
    }

    /**
     * Adds a chunk to the signing context. Nothing is returned until SMS_WrapSignFinal.
     */
    @Override
    public void SMS_WrapSignUpdate(Context context, byte[] inData) throws HSMException {
        VoidByRef indataByRef = new VoidByRef(inData);
        UnsignedInt indataLen = new UnsignedInt(inData.length);
        try {
            int ret = HSMInterfaces.adopt.SMS_WrapSignUpdate(context.gethContext(), indataByRef.getPointer(), indataLen);
            RetCheck(ret);
        } finally {
            indataByRef.freeBuffer();
        }
    }

    /**
     * Produces the signature for everything fed to the context. It starts from 64 bytes and
     * regrows once on DEFAULT_LENGTH_ERR.
     */
    @Override
    public byte[] SMS_WrapSignFinal(Context context, byte[] inData) throws HSMException {

        VoidByRef indataByRef = new VoidByRef(inData);
        UnsignedInt indataLen = new UnsignedInt(inData.length);
        VoidByRef outByref = new VoidByRef(DEFAULT_MEM_LEN);
        UnsignedIntRef outdataLen = new UnsignedIntRef();
        try {
            int ret = HSMInterfaces.adopt.SMS_WrapSignFinal(context.gethContext(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            if (ret == DEFAULT_LENGTH_ERR) {
                outByref.setMemory(outdataLen.getValue());
                ret = HSMInterfaces.adopt.SMS_WrapSignFinal(context.gethContext(), indataByRef.getPointer(), indataLen, outByref.getPointer(), outdataLen);
            }
            RetCheck(ret);
            byte[] outData = outByref.getBuffer(outdataLen.getValue());
            return outData;
        } finally {
            outByref.freeBuffer();
            indataByRef.freeBuffer();
            outdataLen.freeBuffer();
        }

    }

    /**
     * The signature is supplied up front, at context creation, and its wrapper is released as soon
     * as the context exists. The signed data follows through SMS_WrapVerifyUpdate and
     * SMS_WrapVerifyFinal.
     */
    @Override
    public Context SMS_WrapVerifyInit(HSMService hsmService, byte[] inSignData) throws HSMException {

        PointerByReference phContex = new PointerByReference(Pointer.NULL);
        VoidByRef indataByRef = new VoidByRef(inSignData);
        UnsignedInt indataLen = new UnsignedInt(inSignData.length);
        try {
            int ret = HSMInterfaces.adopt.SMS_WrapVerifyInit(hsmService.getServiceHandle(), indataByRef.getPointer(), indataLen, phContex);
            RetCheck(ret);
            return new Context(phContex.getValue());
        } finally {
            indataByRef.freeBuffer();
        }
    }

    /**
     * Adds a chunk of the signed data to the verify context. No output is read.
     */
    @Override
    public void SMS_WrapVerifyUpdate(Context context, byte[] inData) throws HSMException {
        VoidByRef indataByRef = new VoidByRef(inData);
        UnsignedInt indataLen = new UnsignedInt(inData.length);
        try {
            int ret = HSMInterfaces.adopt.SMS_WrapVerifyUpdate(context.gethContext(), indataByRef.getPointer(), indataLen);
            RetCheck(ret);
        } finally {
            indataByRef.freeBuffer();
        }
    }

    /**
     * Returns true when RetCheck returns normally. As in SMS_WrapVerify, there is no false return.
     */
    @Override
    public boolean SMS_WrapVerifyFinal(Context context, byte[] inData) throws HSMException {
        VoidByRef indataByRef = new VoidByRef(inData);
        UnsignedInt indataLen = new UnsignedInt(inData.length);
        try {
            int ret = HSMInterfaces.adopt.SMS_WrapVerifyFinal(context.gethContext(), indataByRef.getPointer(), indataLen);
            RetCheck(ret);
            return true;
        } finally {
            indataByRef.freeBuffer();
        }
    }

    /**
     * Calls JNA's Native.dispose through reflection. getDeclaredMethod finds it regardless of
     * access level, and setAccessible(true) stops invoke from throwing IllegalAccessException if
     * it is not public. Because the class is looked up by name, an absent class surfaces as
     * ClassNotFoundException.
     */
    public static void removeLibs() throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Class nativeClass = Class.forName("com.sun.jna.Native");
        Method dispose = nativeClass.getDeclaredMethod("dispose");
        dispose.setAccessible(true);
        // The Class object is passed as the receiver; Method.invoke ignores the receiver when the
        // target method is static.
        dispose.invoke(nativeClass);
    }
}
