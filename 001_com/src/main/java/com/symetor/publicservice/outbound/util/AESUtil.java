/*
 * Every public method goes through doCipher, which builds a Cipher for the requested direction and
 * wraps any failure in ServiceInvokeException. encryptWithString adds UTF-8 encoding and Base64
 * output on top of encryptWithByte.
 */
package com.symetor.publicservice.outbound.util;

import com.symetor.publicservice.outbound.exception.ServiceInvokeException;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * AES/ECB/PKCS5Padding 加解密，密钥为base64编码的字符串(解码后16、24或32字节)
 */
public class AESUtil {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * 加密字符串(UTF-8)，返回base64编码的密文
     */
    public static String encryptWithString(String plain, String key) {
        return Base64.encodeBase64String(encryptWithByte(plain.getBytes(StandardCharsets.UTF_8), key));
    }

    public static byte[] encryptWithByte(byte[] plain, String key) {
        return doCipher(Cipher.ENCRYPT_MODE, plain, key);
    }

    public static byte[] decryptWithByte(byte[] cipher, String key) {
        return doCipher(Cipher.DECRYPT_MODE, cipher, key);
    }

    private static byte[] doCipher(int mode, byte[] data, String key) {
        try {
            // A new Cipher is made per call because a Cipher instance holds state and these static
            // methods may run on several threads.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // A decoded key that is not 16, 24 or 32 bytes fails here with InvalidKeyException.
            cipher.init(mode, new SecretKeySpec(Base64.decodeBase64(key), "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            // Only the message is kept, not the cause; the text names the direction that failed.
            throw new ServiceInvokeException("AES" + (mode == Cipher.ENCRYPT_MODE ? "加密" : "解密") + "失败，Error Message = " + e.getMessage());
        }
    }
}
