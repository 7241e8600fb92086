/*
 * Wraps a DCS client library for SM4 encryption and decryption of data under a user id, and adds
 * AES encryption of files in fixed-size segments plus helpers that read a file into bytes or into
 * a Base64 string. The DCS client is initialised once, when the class loads, with the default user
 * id; the SM4 helpers then call static DCSAPPClientAPI methods. Those helpers convert every String
 * argument with the platform default charset, and all except the key negotiation call replace a
 * blank user id with the default. File helpers wrap any read or cipher failure in
 * ServiceInvokeException.
 */
package com.symetor.publicservice.outbound.util;

import com.symetor.publicservice.outbound.exception.ServiceInvokeException;
import com.zenvora.ccbft.es.DCSAPPClientAPI;
import com.zenvora.ccbft.es.entity.DCSSecException;
import com.zenvora.ccbft.es.entity.RetCipherKey;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityUtil {
    private static Logger log = LoggerFactory.getLogger(DynamicPwdUtil.class);

    /**
     * The same id is used for DCS init and for any blank userId, so both get the same identity.
     */
    private static final String USER_ID_DEFAULT = "default";

    static {
        // Runs once when the class loads. A failure is only logged, so the class still loads and
        // later DCS calls run without a successful init.
        try {
            dcsInit();
        } catch (DCSSecException e) {
            log.error("DCSSecException = ", e);
        }
    }
    /**
     * @Description : DCS Init
     * @Exception : DCSSecException DCS异常对象
     * @Return : void
     */
    public static void dcsInit() throws DCSSecException {
        // The boolean result is only logged, so a false result stops nothing.
        boolean isInit = DCSAPPClientAPI.init(USER_ID_DEFAULT.getBytes());
        log.info("DCSSec Init = " + isInit);
    }

    /**
     * Unlike the other helpers, this passes userId straight through, so a blank id is not replaced
     * and a null id fails in getBytes.
     */
    public static RetCipherKey workkey_nego_and_data_encrypt_cpa(String userId, String pbe, String pubkey, String plain)
        throws DCSSecException {
        return DCSAPPClientAPI
            .workkey_nego_and_data_encrypt_cpa(userId.getBytes(), pbe.getBytes(), pubkey.getBytes(), plain.getBytes());
    }

    public static String encryptDataBySte(String userId, String pbe, byte[] keyCipher, String plain)
        throws DCSSecException {
            // StringUtils.isBlank treats a null, empty or whitespace-only id alike, e.g. "  "
            // becomes "default".
            if(StringUtils.isBlank(userId)){
                userId = USER_ID_DEFAULT;
            }
        byte[] cipher = DCSAPPClientAPI.data_encrypt_cpa(userId.getBytes(), pbe.getBytes(), keyCipher, plain.getBytes());

        // The ciphertext bytes are turned into a String with the default charset for both the log
        // and the result. decryptDataBySte calls getBytes on such a String, so the round trip
        // depends on the bytes surviving that conversion.
        log.info("Encrypt plain by SM4, [cipher] = " + new String(cipher));
        return new String(cipher);
    }

    public static String encryptDataBySte(String userId, String pbe, String keyCipher, String plain)
        throws DCSSecException {
            if(StringUtils.isBlank(userId)){
                userId = USER_ID_DEFAULT;
            }
        byte[] cipher = DCSAPPClientAPI.data_encrypt_cpa(userId.getBytes(), pbe.getBytes(), keyCipher.getBytes(), plain.getBytes());

        log.info("Encrypt plain by SM4, [cipher] = " + new String(cipher));
        return new String(cipher);
    }

    /**
     * Makes the same call as the String-key encryptDataBySte but returns the raw bytes and logs
     * nothing.
     */
    public static byte[] encryptDataToByte(String userId, String pbe, String keyCipher, String plain)
        throws DCSSecException {
            if(StringUtils.isBlank(userId)){
                userId = USER_ID_DEFAULT;
            }
        byte[] cipher = DCSAPPClientAPI.data_encrypt_cpa(userId.getBytes(), pbe.getBytes(), keyCipher.getBytes(), plain.getBytes());

        return cipher;
    }

    public static byte[] encryptDataToByte(String userId, String pbe, String keyCipher, byte[] plain)
        throws DCSSecException {
            if(StringUtils.isBlank(userId)){
                userId = USER_ID_DEFAULT;
            }
        // The plain bytes are passed unchanged; only the id, pbe and key strings are converted.
        byte[] cipher = DCSAPPClientAPI.data_encrypt_cpa(userId.getBytes(), pbe.getBytes(), keyCipher.getBytes(),plain);

        return cipher;
    }

    public static String decryptDataBySte(String userId, String pbe, byte[] keyCipher, String cipher)
        throws DCSSecException {
            if(StringUtils.isBlank(userId)){
                userId = USER_ID_DEFAULT;
            }
        byte[] plain = DCSAPPClientAPI.data_decrypt_cpa(userId.getBytes(), pbe.getBytes(), keyCipher, cipher.getBytes());

        // Only the plaintext length is logged, not its content.
        log.info("Decrypt cipher by SM4, [plain length] = " + plain.length);
        return new String(plain);
    }
    /**
     * @Description : 使用SM4加密的私钥密文来SM4解密密文，userId为空时使用默认值
     */
    public static String decryptDataBySte(String userId, String pbe, String keyCipher, String cipher)throws DCSSecException {
    	if(StringUtils.isBlank(userId)){
    		userId = USER_ID_DEFAULT;
    	}
    	byte[] plain = DCSAPPClientAPI.data_decrypt_cpa(userId.getBytes(), pbe.getBytes(), keyCipher.getBytes(), cipher.getBytes());
    	
    	log.info("Decrypt cipher by SM4, [plain length] = " + plain.length);
    	return new String(plain);
    }
    

	/**
	 * @Description : AES加密文件，每1024字节为一块进行加密
	 */
	public static byte[] encryptFileByAes(String keyFactor, File file) {
		DataInputStream in = null;
		ByteArrayOutputStream out = null;
		byte[] bufferOut = null;
		byte[] bufferEncypt = null;
		try {
			in = new DataInputStream(new FileInputStream(file));
			out = new ByteArrayOutputStream();
			int bytes = 0;
			bufferOut = new byte[1024];
			// Each chunk that is read is encrypted on its own and appended; for example, a
			// 2500-byte file read as 1024, 1024 and 452 bytes gives three encrypted pieces.
			// decryptFileByAes cuts the result in 1040-byte steps, so every piece except the last
			// must come from a full 1024-byte read.
			while ((bytes = in.read(bufferOut)) != -1) {
				// Arrays.copyOf trims the buffer to the bytes actually read, so leftover bytes
				// from an earlier, longer read are never encrypted.
				bufferEncypt = AESUtil.encryptWithByte(Arrays.copyOf(bufferOut, bytes), keyFactor);
				out.write(bufferEncypt, 0, bufferEncypt.length);
			}
			return out.toByteArray();
		} catch (Exception e) {
			// Any failure, including a missing file, becomes a ServiceInvokeException that carries
			// only the message; the cause is not attached.
			log.error("AES数据加密失败， Error Message = " + e.getMessage());
			throw new ServiceInvokeException("AES数据加密失败，Error Message = " + e.getMessage());
		} finally {
			// Close failures are logged at warn level and swallowed, so they do not replace the
			// result or the exception already thrown.
			try {
				if (null != in) {
					in.close();
				}
				if (out != null) {
					out.flush();
					out.close();
				}
			} catch (Throwable t) {
				// 关闭资源过程中发生异常
				StringBuilder sb = new StringBuilder();
				sb.append("AES数据加密时关闭资源过程中发生异常,异常信息为:");
				sb.append(t.getMessage());
				log.warn(sb.toString());
			}
		}
	}

	/**
	 * @Description : AES解密文件，每1040字节为一块进行解密
	 */
	public static byte[] decryptFileByAes(String keyFactor, byte[] bytes) {
		byte[] dectotgByte = new byte[1040];
		int srcPos = 0;
		int desPos = 0;
		// The output buffer is sized to the whole ciphertext and trimmed to desPos at return; a
		// null input fails here.
		byte[] newByte = new byte[bytes.length];

		while (srcPos < bytes.length) {
			// Each full 1024-byte block encrypts to 1040 bytes; the last block may be shorter. For
			// example, 2080 bytes run the loop twice, with srcPos 0 and then 1040. An empty array
			// skips the loop.
			dectotgByte = Arrays.copyOfRange(bytes, srcPos, Math.min(srcPos + 1040, bytes.length));
			byte[] tempByte = AESUtil.decryptWithByte(dectotgByte, keyFactor);
			System.arraycopy(tempByte, 0, newByte, desPos, tempByte.length);
			srcPos += 1040;
			desPos += tempByte.length;
		}
		return Arrays.copyOf(newByte, desPos);
	}

	/**
	 * @Description : 读取文件，文件转换为byte[]
	 */
	public static byte[] readFileToByte(File file) {
		DataInputStream in = null;
		ByteArrayOutputStream out = null;
		byte[] bufferOut = null;
		try {
			in = new DataInputStream(new FileInputStream(file));
			out = new ByteArrayOutputStream();
			int bytes = 0;
			bufferOut = new byte[1024];
			// The plain copy loop writes only the count that each read returns, so an empty file
			// gives an empty array.
			while ((bytes = in.read(bufferOut)) != -1) {
				out.write(bufferOut, 0, bytes);
			}
			return out.toByteArray();
		} catch (Exception e) {
			log.error("AES数据加密失败， Error Message = " + e.getMessage());
			throw new ServiceInvokeException("AES数据加密失败，Error Message = " + e.getMessage());
		} finally {
			try {
				if (null != in) {
					in.close();
				}
				if (out != null) {
					out.flush();
					out.close();
				}
			} catch (Throwable t) {
				// 关闭资源过程中发生异常
				StringBuilder sb = new StringBuilder();
				sb.append("AES数据加密时关闭资源过程中发生异常,异常信息为:");
				sb.append(t.getMessage());
				log.warn(sb.toString());
			}
		}
	}

	/**
	 * @description :读取文件，返回base64编码过的字符串
	 */
	public static String readFileToString(File file){
		InputStream inputStream = null;
		ByteArrayOutputStream out = null ;
		try{
			inputStream = new FileInputStream(file);
			out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024]; 
			int line;
			// read returns -1 at end of file and, with a 1024-byte buffer, never returns 0, so
			// this loop ends just as one testing != -1 would.
			while((line = inputStream.read(buffer))>=0){
				out.write(buffer, 0, line);
			}
			
		}catch(Exception e){
			log.error("读取文件时发生异常,异常信息为:" + e.getMessage());
			throw new ServiceInvokeException("读取文件时发生异常,异常信息为:" + e.getMessage());
		} finally{
			try{
				if(null != inputStream){
					inputStream.close();
				}
				if(out != null){
					out.flush();
					out.close();
				}			
			}catch(Throwable t){
				log.warn("关闭资源过程中发生异常,异常信息为:" + t.getMessage());
			}
		}
		// Runs after finally has closed the streams, and a ByteArrayOutputStream keeps its bytes
		// after close. If reading failed, the method has already thrown, so out is set here; an
		// empty file gives an empty string.
		return Base64.encodeBase64String(out.toByteArray());
	}
}
