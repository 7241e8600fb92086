/*
 * Unwraps and wraps messages exchanged with a micro app. Incoming payloads carry a session key
 * encrypted with SM2 or RSA, an optional IV, a key id and SM4- or helper-encoded data, and the
 * decrypt methods store the recovered key, id and file mode in instance fields. encryptData and
 * fileEncrypt then reuse that stored key, so one of the decrypt methods must run first on the same
 * instance; encryptDataOneWay instead makes a fresh key and wraps it with the SM2 public key.
 * Failures are reported through lastErrCode and errMsg rather than by throwing. genAppKey,
 * genSecretKey and mDecode each run a table of int instructions over a Frame of GenericObject
 * values.
 */
package com.symetor.esafe.iot;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.symetor.esafe.crypto.gm.SM2Util;
import com.symetor.esafe.crypto.rsa.RSAUtils;
import com.symetor.esafe.crypto.util.Base64;
import com.symetor.esafe.crypto.util.CacheMap;
import com.symetor.esafe.crypto.util.StringUtils;
import com.symetor.esafe.crypto.util.Utils;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import com.symetor.esafe.crypto.util.FileUtils;
import java.io.File;
import com.symetor.esafe.crypto.gm.SM4;
import com.symetor.esafe.crypto.gm.SM4Context;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import vot4java.runtime.Exp;
import vot4java.runtime.Frame;
import vot4java.runtime.GenericObject;
import vot4java.runtime.StubObject;

/**
 * Each instance holds the state of one exchange at a time: the keys set at construction or through
 * the setters, plus the session key, key id and file mode left by the last decrypt call, each
 * overwritten by the next call. Calls on one instance from several threads interleave these
 * fields.
 */
public class IotEsafeMicroApp {
	private static final boolean DEBUG = true;

	/**
	 * Charset name that decryptDataWithSM4 uses to turn decrypted bytes into a String; the Base64
	 * and JSON steps elsewhere go through new String(byte[]) and getBytes(), which use the
	 * platform default instead.
	 */
	private static final String CHARSET = "UTF-8";
	/**
	 * The m value "0" makes decryptData unwrap key and IV with RSA, and the same constant is the
	 * mode the public methods hand to the SM4 helpers. Any other m value, a missing one included,
	 * selects SM2 in decryptData.
	 */
	private static final String ECB_MODE = "0";
	private static final String CBC_MODE = "1";
	private static final String SM4_ALG = "SM4";

	/**
	 * SM2 private key text handed to SM2Util.decrypt by every decrypt method; setPrivateKey fills
	 * it from the first separator-delimited part of the supplied string.
	 */
	private String privateKey = null;
	/**
	 * RSA private key read only by decryptData when m is "0"; it equals privateKey unless the
	 * supplied string held a second part.
	 */
	private String privateKeyRSA = null;
	/**
	 * SM2 public key in hex, read only by encryptDataOneWay, which rewrites this field when it
	 * adds the point prefix. While it is null that method throws inside its try and reports code
	 * 2001.
	 */
	private String publicKey = null;
	/**
	 * Session key bytes recovered by the last decryptData, fileDecrypt or fileDecrypt2 call;
	 * encryptData and fileEncrypt encrypt with it and return null with code 4005 while it is null.
	 * decryptData assigns it before the replay check, so a rejected repeat still replaces it.
	 */
	private byte[] wrapKey = null;
	/**
	 * Key id from the last decrypt call, derived with Utils.decode from the p and n values.
	 * decryptData uses it as the replay-cache key, and the encrypt methods pass it to Utils.encode
	 * when they build replies.
	 */
	private String wrapKeyId = null;
	/**
	 * Data scheme from the m field of the last fileDecrypt or fileDecrypt2 call: "SM4" in any
	 * letter case means SM4, anything else means the Utils.encode and Utils.decode helpers.
	 * fileEncrypt reads it to pick the scheme and writes it as the first field of its output.
	 */
	private String fm = "";
	/**
	 * Number of Base64 characters in the head and in the tail when fileEncrypt splits a file; a
	 * file whose Base64 text is not longer than twice this value is encrypted as one piece.
	 */
	private int fileEncBlockSize = 1024;
	/**
	 * Result code and message of the most recent failure. No method here resets them on success,
	 * so after one failure they keep reporting it until another failure overwrites them; read them
	 * when a call returns null or an empty string.
	 */
	private String lastErrCode = "0000";
	private String errMsg = "success";
	/**
	 * Replay registry mapping a key id to the hex form of its session key. Only decryptData reads
	 * or writes it; the file methods never consult it. How long an entry lives is decided by
	 * CacheMap.
	 */
	private CacheMap<Object, Object> cacheMap = CacheMap.getDefault();
	private static final int ENCODEBLOCK_SIZE = 100;

	/**
	 * Leaves every key null, so setPrivateKey, and setPublicKey for one-way encryption, must be
	 * called before the crypto methods are used.
	 */
	public IotEsafeMicroApp() {
		super();
	}

	/**
	 * The private key goes through setPrivateKey so that a combined SM2 and RSA key is split; the
	 * public key is stored as given.
	 */
	public IotEsafeMicroApp(String privateKey, String publicKey) {
		super();
		this.publicKey = publicKey;
		setPrivateKey(privateKey);
	}

	/**
	 * An empty or null argument leaves both private keys unchanged. Otherwise, with parts A and B,
	 * privateKey becomes A and privateKeyRSA becomes B; with only A both become A, and parts after
	 * the second are ignored. String.split drops trailing empty parts, so a key that ends with the
	 * separator counts as a single part.
	 */
	public void setPrivateKey(String privateKey) {
		if (StringUtils.isNotEmpty(privateKey)) {
			// 可由SM2私钥与RSA私钥以分隔符拼接而成；只有一部分时两者取相同值
			String[] parts = privateKey.split("XHw=");
			this.privateKey = parts[0];
			this.privateKeyRSA = parts[0];
			if (parts.length > 1) {
				this.privateKeyRSA = parts[1];
			}
		}
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	/**
	 * Codes are short strings such as "9004" for a reused key id; "0000" is only the initial value
	 * and is never written back after a failure.
	 */
	public String getLastErrCode() {
		return this.lastErrCode;
	}

	public String getErrMsg() {
		return this.errMsg;
	}

	/**
	 * Decodes Base64 to JSON, recovers the session key, records it and its id, rejects an id
	 * already in the replay cache, unwraps the optional IV, then SM4-decrypts the hex e field and
	 * checks an optional trailing timestamp. Returns the plaintext, or an empty string on any
	 * rejection or error with lastErrCode set.
	 */
	public String decryptData(String microAppCiphertext) {
		String plaintext = "";
		try {
			// base 64解码
			String p_b64_s = new String(Base64.decode(microAppCiphertext));
			// 解析到json对象
			JSONObject json = JSON.parseObject(p_b64_s);
			// 提取各个组成部分ciphertext
			String p_key_s = json.getString("p");
			// Keys missing from the object read as null from getString: a null i means no IV and a
			// null e means no data to decrypt.
			String p_iv_s = json.getString("i");
			String p_data_s = json.getString("e");
			String n = json.getString("n");
			String modeFlag = json.getString("m");
			// The id is derived before the key is decrypted, from the key ciphertext p together
			// with n; it is what the replay check below looks up.
			wrapKeyId = Utils.decode(p_key_s, n);
			// 明文key
			byte[] plaintext_keyByte = null;
			byte[] plaintext_ivByte = null;
			// "0".equals(null) is false, so a message without m takes the SM2 branch. The RSA
			// branch hex-decodes p before decrypting, while SM2Util.decrypt receives p as text.
			if (ECB_MODE.equals(modeFlag)) {
				plaintext_keyByte = RSAUtils.decryptByPrivateKey(Utils.hex2Byte(p_key_s), privateKeyRSA);// decrypt key
			} else {
				plaintext_keyByte = SM2Util.decrypt(privateKey, p_key_s);// decrypt key
			}
			// A 32-byte result is taken as the hex text of a 16-byte key and converted; for
			// example 32 ASCII hex digits become 16 key bytes. A result of any other length, such
			// as 16 raw bytes, is used as it is.
			if (plaintext_keyByte.length == 32) {
				plaintext_keyByte = Utils.hex2Byte(new String(plaintext_keyByte));
			}
			// Stored before the replay check, so encryptData after a rejected repeat uses the key
			// carried by the repeated message.
			this.wrapKey = plaintext_keyByte;
			// Writes the key id to standard output on every call.
			System.out.println("wrapKeyId:" + wrapKeyId);

			// 防重放：同一密钥只能使用一次
			String kv = (String) cacheMap.get(wrapKeyId);
			if (StringUtils.isNotEmpty(kv)) {
				lastErrCode = "9004";
				errMsg = "数据无效，重复使用";
				return plaintext;
			}
			// Entered before the timestamp check, so a message later rejected as too old or too
			// far ahead has still used up its id.
			cacheMap.put(wrapKeyId, Utils.bytes2Hex(plaintext_keyByte));
			// 明文iv
			if (StringUtils.isNotEmpty(p_iv_s)) {
				if (ECB_MODE.equals(modeFlag)) {
					plaintext_ivByte = RSAUtils.decryptByPrivateKey(Utils.hex2Byte(p_iv_s), privateKeyRSA);// decrypt iv
				} else {
					plaintext_ivByte = SM2Util.decrypt(privateKey, p_iv_s);// decrypt iv
				}
				if (plaintext_ivByte.length == 32) {
					plaintext_ivByte = Utils.hex2Byte(new String(plaintext_ivByte));
				}
			}

			// Without e the result is the empty initial value and the error fields are not
			// changed.
			if (StringUtils.isNotEmpty(p_data_s)) {
				// 明文data
				plaintext = decryptDataWithSM4(ECB_MODE, plaintext_keyByte, plaintext_ivByte, Utils.hex2Byte(p_data_s));
				// An optional timestamp follows the last '|'. Only a tail of exactly 14 characters
				// is treated as one: for "abc|12345" the tail has 5 characters, so the whole
				// string is returned unchecked, and text with no '|' is returned as it is.
				int index = plaintext.lastIndexOf("|");
				if (index != -1) {
					String time = plaintext.substring(index + 1, plaintext.length());
					if (StringUtils.isNotEmpty(time) && time.length() == 14) {
						// The stamp is cut from the result before it is parsed, so a successful
						// call never returns it.
						plaintext = plaintext.substring(0, index);
						Date curDate = new Date(); // 获取当前时间
						// The pattern reads year down to seconds as one run of digits; parsing
						// uses the JVM default time zone, so the sender must write the stamp in
						// the receiver's zone.
						SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
						Date time0 = formatter.parse(time);

						// timediff is now minus the stamp in milliseconds: positive for a stamp in
						// the past, negative for one in the future.
						long timediff = curDate.getTime() - time0.getTime();
						// A future stamp is tolerated up to 60000 ms of clock skew: 30 s ahead
						// gives -30000 and passes, 90 s ahead gives -90000 and fails with code
						// 1095.
						if (timediff < 0) {
							if (Math.abs(timediff) > 60000) {// 允许的时钟偏差:1分钟
								lastErrCode = "1095";
								errMsg = "数据无效，操作拒绝。";
								return "";
							}
						} else {
							// A past stamp may be at most 180000 ms old: 100 s old passes, 200 s
							// old gives 200000 and fails with code 1096. The id stays in the
							// replay cache in both cases.
							if (timediff > 180000) {// 时间有效时间:3分钟
								lastErrCode = "1096";
								errMsg = "数据已失效，操作拒绝。";
								return "";
							}
						}
					}
				}

			}

		} catch (Exception e) {
			// Any exception, including bad Base64, bad hex or a failed key decryption, sets code
			// 1004 with its message and returns what plaintext held at that point.
			e.printStackTrace();
			lastErrCode = "1004";
			errMsg = "内部错误：" + e.getMessage();
		}
		return plaintext;
	}

	/**
	 * Encrypts a reply with the session key left by the previous decrypt call and returns Base64
	 * of a JSON object with n and e; there is no p field, since the key is not sent again. Returns
	 * null with code 4005 when no key is stored, or null with code 2001 on an exception.
	 */
	public String encryptData(String plaintext) {
		String cipherData = null;
		try {
			byte[] encKey = wrapKey;
			if (encKey == null) {
				lastErrCode = "4005";
				errMsg = "加密密钥为空，请先调用decryptData方法解密数据！";
				return null;
			}
			// The ECB constant and no IV are passed; the hex ciphertext the helper returns goes
			// into e.
			String ciphertext = encryptDataWithSM4(ECB_MODE, encKey, null, plaintext);
			JSONObject json = new JSONObject();
			// n is Utils.encode applied to the ciphertext and the stored id, the same argument
			// order decryptData uses when it calls Utils.decode on p and n.
			json.put("n", Utils.encode(ciphertext, wrapKeyId));
			json.put("e", ciphertext);
			// toJSONString().getBytes() uses the platform default charset before Base64 encoding.
			cipherData = new String(Base64.encode(json.toJSONString().getBytes()));

		} catch (Exception e) {
			e.printStackTrace();
			lastErrCode = "2001";
			errMsg = "内部错误：" + e.getMessage();
		}
		return cipherData;
	}

	/**
	 * Encrypts without a prior decrypt: a fresh key from genSecretKey encrypts the data with SM4
	 * and is itself encrypted with the SM2 public key into p. The key is not stored in wrapKey, so
	 * a following encryptData still uses the key of the last decrypt. The JSON carries no n and no
	 * m.
	 */
	public String encryptDataOneWay(String plaintext) {
		String cipherData = null;
		try {
			byte[] encKey = genSecretKey();
			// A 128-digit hex key is the bare X and Y coordinates; prefixing "04", the
			// uncompressed-point marker, gives the 130-digit form. The field itself is updated, so
			// later calls see 130 digits and skip this step.
			if (publicKey.length() == 128) {
				publicKey = "04" + publicKey;
			}
			// p is the output of SM2Util.encrypt, the form decryptData passes to SM2Util.decrypt
			// when m is not "0".
			String p_key_s = SM2Util.encrypt(Utils.hex2Byte(publicKey), encKey);// encrypt key
			String ciphertext = encryptDataWithSM4(ECB_MODE, encKey, null, plaintext);
			JSONObject json = new JSONObject();
			json.put("p", p_key_s);
			// fastjson leaves null-valued keys out of toJSONString by default, so the serialized
			// object normally holds only p and e.
			json.put("i", null);
			json.put("e", ciphertext);
			cipherData = new String(Base64.encode(json.toJSONString().getBytes()));

		} catch (Exception e) {
			// Exceptions give null with code 2001, the same result encryptData reports.
			e.printStackTrace();
			lastErrCode = "2001";
			errMsg = "内部错误：" + e.getMessage();
		}
		return cipherData;
	}


    
        /**
         * Decrypts a JSON file envelope: SM2 is always used for key and IV, there is no replay or
         * timestamp check, and m chooses the data scheme instead of the key algorithm. The
         * recovered key, id and m are kept for fileEncrypt. Returns the plaintext, or an empty
         * string with code 1009 for empty input and 1004 on any exception.
         */
        public String fileDecrypt(String microAppCiphertext) {
    	String plaintext = "";
    	try {
            // Input that StringUtils.isNotEmpty rejects returns before any field is touched, so
            // the key, id and mode of the previous call stay in place.
            if (StringUtils.isNotEmpty(microAppCiphertext) == false) {
            	lastErrCode = "1009";
            	errMsg = "\u6587\u4ef6\u6e90\u5bc6\u6587\u6570\u636e\u4e3a\u7a7a";
            	return plaintext;
            }
            // Same envelope fields as decryptData: p key, i IV, e data, n id input and m mode.
            // fileDecrypt2 reads the same values from a pipe-separated string instead.
            String dataJson = new String(Base64.decode(microAppCiphertext));
            JSONObject json = JSON.parseObject(dataJson);
            String keyCipher = json.getString("p");
            String ivCipher = json.getString("i");
            String dataCipher = json.getString("e");
            String keyIdCipher = json.getString("n");
            String mode = json.getString("m");
            // fm is set before anything can fail, so even a failed call changes the scheme
            // fileEncrypt will use. A missing m stores null, which fails the SM4 test and is
            // written as the text "null" at the start of fileEncrypt's output.
            this.fm = mode;
            this.wrapKeyId = Utils.decode(keyCipher, keyIdCipher);
            //解密密钥
            byte[] plaintext_keyByte = null;
            byte[] plaintext_ivByte = null;
               // There is no RSA option here; privateKeyRSA is read by no file method.
               plaintext_keyByte = SM2Util.decrypt(this.privateKey,keyCipher);
               // Same 32-byte hex rule as decryptData: 32 hex characters become a 16-byte key.
               if(plaintext_keyByte.length == 32)
               {
            	   plaintext_keyByte = Utils.hex2Byte(new String(plaintext_keyByte));
               }
            // Unlike decryptData, the id is not entered in the replay cache, so the same file
            // envelope can be decrypted any number of times.
            this.wrapKey = plaintext_keyByte;
            System.out.println("wrapKeyId:"+this.wrapKeyId);
            //解密加密向量
            if(StringUtils.isNotEmpty(ivCipher))
            {
            	// IV unwrapping mirrors the key, with the same 32-byte hex rule.
            	plaintext_ivByte = SM2Util.decrypt(this.privateKey, ivCipher);
                if(plaintext_ivByte.length == 32)
                {
                	plaintext_ivByte = Utils.hex2Byte(new String(plaintext_ivByte));
                }
            }
            
            //解密数据密文
            if("SM4".equalsIgnoreCase(this.fm))
            {
            	// Only m equal to "SM4" in any letter case reaches this call, which decrypts the
            	// hex-decoded e.
            	plaintext = decryptDataWithSM4("0", plaintext_keyByte,plaintext_ivByte, Utils.hex2Byte(dataCipher));
            }
            else {
            	// Every other m value, null included, uses Utils.decode with the hex form of the
            	// key as the first argument, the same form fileEncrypt gives Utils.encode.
            	plaintext = Utils.decode(Utils.bytes2Hex(plaintext_keyByte), dataCipher);
            }
           
           
            
		} catch (Exception e) {
			e.printStackTrace();
			// Failures of key unwrapping, hex decoding or either data scheme all end here with
			// code 1004 and an empty result, unless plaintext was already assigned.
			lastErrCode = "1004";
			errMsg = "\u5185\u90e8\u9519\u8bef\uff1a"+e.getMessage();
		}
    	
    	return plaintext;
    }
    
    /**
     * Same steps as fileDecrypt for a pipe-separated input whose data field may be split into
     * head, middle and tail by '#', the layout fileEncrypt produces for larger files. Returns the
     * joined plaintext, or an empty string with code 1009 or 1004.
     */
    public String fileDecrypt2(String microAppCiphertext) {
    	String plaintext = "";
    	try {
            if (StringUtils.isNotEmpty(microAppCiphertext) == false) {
            	lastErrCode = "1009";
            	errMsg = "\u6587\u4ef6\u6e90\u5bc6\u6587\u6570\u636e\u4e3a\u7a7a";
            	return plaintext;
            }
            // Fields by position: 0 n, 1 p, 2 i, 3 m, 5 e; field 4 is never read. split drops
            // trailing empty fields, so an input with fewer than six fields up to the data throws
            // ArrayIndexOutOfBoundsException and yields code 1004. For "N|P|I|SM4|X|E" the id
            // comes from P and N and the data from E.
            String[] ctArrary = microAppCiphertext.split("\\|");
            String keyCipher = ctArrary[1];
            String ivCipher = ctArrary[2];
            String dataCipher = ctArrary[5];
            String keyIdCipher = ctArrary[0];
            String mode = ctArrary[3];
            this.fm = mode;
            // The id is derived exactly as in fileDecrypt, with the key ciphertext first and the
            // id field second.
            this.wrapKeyId = Utils.decode(keyCipher, keyIdCipher);
            //解密密钥
            byte[] plaintext_keyByte = null;
            byte[] plaintext_ivByte = null;
               plaintext_keyByte = SM2Util.decrypt(this.privateKey,keyCipher);
               if(plaintext_keyByte.length == 32)
               {
            	   plaintext_keyByte = Utils.hex2Byte(new String(plaintext_keyByte));
               }
            // Stored for fileEncrypt; as in fileDecrypt there is no replay check.
            this.wrapKey = plaintext_keyByte;
            System.out.println("wrapKeyId:"+this.wrapKeyId);
            //解密加密向量
            if(StringUtils.isNotEmpty(ivCipher))
            {
            	plaintext_ivByte = SM2Util.decrypt(this.privateKey, ivCipher);
                if(plaintext_ivByte.length == 32)
                {
                	plaintext_ivByte = Utils.hex2Byte(new String(plaintext_ivByte));
                }
            }
                    	
        	// One part means the text was encrypted whole; three parts are head, middle and tail.
        	// Two parts throw at eArray[2] and give code 1004, and parts beyond the third are
        	// ignored.
        	String[] eArray = dataCipher.split("#");
        	// Hex form of the key: used whole for Utils.decode and cut to its first character as
        	// the key of mDecode.
        	String plaintext_key = Utils.bytes2Hex(plaintext_keyByte);
        	if("SM4".equalsIgnoreCase(fm))
        	{
        		// The single-part case is what fileEncrypt writes when the Base64 text fits within
        		// two blocks.
        		if(eArray.length == 1) {
        			plaintext = decryptDataWithSM4("0", plaintext_keyByte, plaintext_ivByte,Utils.hex2Byte(eArray[0]));
        		}
        		else {
        			plaintext = decryptDataWithSM4("0", plaintext_keyByte, plaintext_ivByte,Utils.hex2Byte(eArray[0]));
        			// The middle uses mDecode under both schemes because fileEncrypt always writes
        			// it with mEncode; the three pieces are joined in order.
        			plaintext += mDecode(plaintext_key.substring(0, 1),eArray[1]);
        			plaintext += decryptDataWithSM4("0", plaintext_keyByte, plaintext_ivByte,Utils.hex2Byte(eArray[2]));
        		}
        	}
        	else
        	{
	        	if(eArray.length == 1) {
	        		plaintext = Utils.decode(plaintext_key, eArray[0]);
	        	}
	        	else {
	        		// Non-SM4 schemes decode head and tail with Utils.decode keyed by the full hex
	        		// key.
	        		plaintext = Utils.decode(plaintext_key, eArray[0]);
	        		plaintext += mDecode(plaintext_key.substring(0, 1),eArray[1]);
	        		plaintext += Utils.decode(plaintext_key, eArray[2]);
	        	}
        	}
		} catch (Exception e) {
			e.printStackTrace();
			// As in fileDecrypt, any exception, out-of-range fields included, gives code 1004.
			lastErrCode = "1004";
			errMsg = "\u5185\u90e8\u9519\u8bef\uff1a"+e.getMessage();
		}
    	
    	return plaintext;
    }
    
    /**
     * Reads the file at filePath as Base64 text and encrypts it with the stored session key under
     * the scheme in fm. Large files are split into head, middle and tail joined by '#'; the result
     * is fm, then Utils.encode of the first ten ciphertext characters with the key id, then the
     * ciphertext, separated by '|'. Returns null without a key or when an SM4 piece fails, and an
     * empty string with code 2001 on an exception.
     */
    public String fileEncrypt(String filePath) {
    	
        String cipherData = "";
        try {
            byte[] encKey = this.wrapKey;
            // Checked first, so a missing key returns null before the file is read.
            if(encKey == null) {
            	lastErrCode = "4005";
            	errMsg = "\u52a0\u5bc6\u5bc6\u94a5\u4e3a\u7a7a\uff0c\u8bf7\u5148\u8c03\u7528fileDecrypt\u65b9\u6cd5\u89e3\u5bc6\u6587\u4ef6\uff01";
            	return null;
            }
            long start = System.currentTimeMillis();
            // The whole file is held in memory as one Base64 string, and each phase's elapsed time
            // is printed to standard output.
            String fileBase64 = FileUtils.readBinaryFile2Base64(filePath);
            long end = System.currentTimeMillis();
            System.out.println("readBinaryFile2Base64 costtime:"+(end-start));
            String ciphertext = "";
               //传入数据超过一定长度进行分块加密
            start = System.currentTimeMillis();
            File file = new File(filePath);
            // Both tests must pass: more than fileEncBlockSize bytes on disk and more than twice
            // that many Base64 characters, which keeps the middle non-empty. With 5000 characters
            // the head is 0 to 1023, the tail 3976 to 4999 and the middle the 2952 characters
            // between; exactly 2048 characters take the single-piece branch.
            if(file.length()>this.fileEncBlockSize && fileBase64.length()>2*this.fileEncBlockSize) {
            	String headBase64 = fileBase64.substring(0, this.fileEncBlockSize);
            	
               	String tailBase64 = fileBase64.substring(fileBase64.length()-this.fileEncBlockSize);
               	
               	String middleBase64 = fileBase64.substring(this.fileEncBlockSize, fileBase64.length()-this.fileEncBlockSize);
               
               	// Head and tail follow fm: SM4 gives hex ciphertext, any other value uses
               	// Utils.encode keyed by the hex key.
               	if("SM4".equalsIgnoreCase(this.fm))
               	{
               		String headCipher = encryptDataWithSM4("0", encKey, null, headBase64);
               		// encryptDataWithSM4 has already set the error fields when it returns null.
               		if(headCipher == null) {
               			return null;
               		}
               		ciphertext = headCipher+"#";
               	}
               	else
               	{
                   	ciphertext = Utils.encode(Utils.bytes2Hex(encKey), headBase64)+"#";
               	}
            	
            	// The middle is always XORed by mEncode with the first hex character of the key,
            	// whatever fm says, so only head and tail, at most 2048 characters together, go
            	// through the scheme in fm.
            	ciphertext += mEncode(Utils.bytes2Hex(encKey).substring(0, 1),middleBase64)+"#";
            	
               	if("SM4".equalsIgnoreCase(this.fm))
               	{  
               		String tailCipher = encryptDataWithSM4("0", encKey, null, tailBase64);
               		if(tailCipher == null) {
               			return null;
               		}
               		ciphertext += tailCipher;
               	}
               	else
               	{
               		ciphertext += Utils.encode(Utils.bytes2Hex(encKey), tailBase64);
               	}
            }
            else {
            	// Small files are encrypted whole, with no '#' separators, which fileDecrypt2
            	// reads as a single part.
            	if("SM4".equalsIgnoreCase(this.fm))
            	{
            		ciphertext = encryptDataWithSM4("0", encKey, null, fileBase64);
            	}
            	else
            	{
            		ciphertext = Utils.encode(Utils.bytes2Hex(encKey), fileBase64);
            	}
            }
            end = System.currentTimeMillis();
            System.out.println("encrypt costtime:"+(end-start));
            // substring(0, 10) needs at least ten ciphertext characters; a shorter one throws and
            // yields an empty string with code 2001. With fm "SM4" the output has the shape
            // SM4|X|C, where X comes from Utils.encode and C is the ciphertext.
            cipherData = this.fm+"|"+Utils.encode(ciphertext.substring(0, 10), this.wrapKeyId)+"|"+ciphertext;
            
		} catch (Exception e) {
			// cipherData keeps its initial empty string here, so the exception path returns ""
			// while the missing-key path returns null.
			e.printStackTrace();
			lastErrCode = "2001";
			errMsg = "\u5185\u90e8\u9519\u8bef\uff1a"+e.getMessage();
		}
        
        return cipherData;
    }



    /**
     * Encrypts text with SM4 and returns the ciphertext as hex, or null after setting the error
     * fields. The mode is compared with the literal "MA==" and only an exact match takes the ECB
     * branch; every other value needs a non-null IV for CBC. Exceptions become error fields and a
     * null result, while Errors are rethrown unchanged through rethrow$.
     */
    private String encryptDataWithSM4(String mode, byte[] key, byte[] iv, String data) {
        try {
            SM4Context ctx = new SM4Context();
            // Padding is on and ctx.mode is 1, paired with sm4_setkey_enc; decryptDataWithSM4 sets
            // mode 0 and calls sm4_setkey_dec.
            ctx.isPadding = true;
            ctx.mode = 1;
            // A null key returns before any cipher object is keyed, with the literal code and
            // message given.
            if (key == null) {
                this.lastErrCode = "NDAwNQ==";
                this.errMsg = "5Yqg5a+G5a+G6ZKl5Li656m677yB";
                return null;
            }
            SM4 sm4 = new SM4();
            sm4.sm4_setkey_enc(ctx, key);
            byte[] encrypted = null;
            if ("MA==".equals(mode)) {
                // getBytes takes the charset name from the literal; a name the JVM does not
                // recognize throws UnsupportedEncodingException, which the catch below turns into
                // error fields and a null result.
                encrypted = sm4.sm4_crypt_ecb(ctx, data.getBytes("VVRGLTg="));
                return Utils.bytes2Hex(encrypted);
            }
            // CBC needs an IV
            if (iv == null) {
                this.lastErrCode = "NDAwNg==";
                this.errMsg = "5Yqg5a+G5a+G6ZKlSVbkuLrnqbrvvIzor7flhYjosIPnlKhkZWNyeXB0RGF0YeaWueazleino+WvhuaVsOaNru+8gQ==";
                return null;
            }
            encrypted = sm4.sm4_crypt_cbc(ctx, iv, data.getBytes("VVRGLTg="));
            return Utils.bytes2Hex(encrypted);
        } catch (Exception e) {
            // Any Exception, including one raised inside the SM4 code, is printed, recorded and
            // answered with null; fileEncrypt checks its head and tail results for that null.
            e.printStackTrace();
            this.lastErrCode = "NDAwNA==";
            this.errMsg = new StringBuilder("5YaF6YOo6ZSZ6K+v77ya").append(e.getMessage()).toString();
            return null;
        } catch (Throwable thrown) {
            // Only Errors reach this branch, since every Exception is caught above; rethrow$
            // throws them as they are.
            throw rethrow$(thrown);
        }
    }

	/**
     * 生成指定长度的随机数字串（不足位数右侧补'0'）
	 * @param length 结果长度，同时也是随机字节数
     * @return
     */
    private static String genAppKey(int length) {
    	// Runs a fixed instruction list: `length` random bytes are read as a signed BigInteger,
    	// made non-negative and written in base 10, then cut to the first `length` digits or
    	// padded on the right with '0'. Example, length 2: bytes {0x30, 0x39} give 12345, so "12";
    	// bytes {0x00, 0x07} give 7, so "70". With length 0 the byte array is empty and new
    	// BigInteger throws NumberFormatException.
    	Frame frame = new Frame(3, 4);
    	// Locals are 0 the length, 1 the SecureRandom, 2 the random bytes and 3 the decimal
    	// digits; these are the only locals the program touches.
    	GenericObject argument = new GenericObject();
    	argument.setInt(length);
    	// Local 0 holds the requested length; the program reads it as the byte count, as the
    	// comparison bound and as the substring end or fill width.
    	frame.setLocal(0, argument);
    	// 虚拟机指令序列，按操作码逐条解释执行
    	int[] code = {1905972339, -2013212802, 1344804155, 1907147825, 1, -1440436475, 0, -913971831, 8, -1137621194, 2,
                -679239723, 1, -1899698134, 2, -89725916, 1905972339, -2013212802, -1899698134, 2, 1982340783,
                -1373660690, 9042970, -1348965138, 118408965, 3, 284129580, 3, -1416261247, -1440436475, 0, 1992870450,
                40, 284129580, 3, 946146498, -1440436475, 0, 1432098325, 1069005464, 284129580, 3, 1306942650,
                -1440436475, 0, 1197956097, -363905373};
        // pc indexes code from its first word. Indices 0 to 15 create the SecureRandom, allocate
        // the byte array and fill it; 16 to 24 build the decimal string; 26 to 31 compare its
        // length with the request and jump to 40 when shorter; 33 to 39 cut and return; 40 to 46
        // pad and return.
        int pc = 0;
        // The only exits are the two return steps, and nothing here catches: an exception from any
        // step leaves the method directly. The default branch keeps pc unchanged, so landing on an
        // operand word loops forever.
        while (true) {
        	switch (code[pc]) {
                case -2013212802:
                    {
                        // Used at indices 1 and 17 to copy the placeholder pushed just before, so
                        // the constructor steps can pop two entries.
                        frame.push(frame.peek());
                        pc++;
                        continue;
                    }
                case -1899698134:
                    {
                        // Used at indices 13 and 18 to load the byte array from local 2: once for
                        // nextBytes, once for new BigInteger.
                        frame.push(frame.getLocal(code[pc + 1]));
                        pc += 2;
                        continue;
                    }
                case -1440436475:
                    {
                        // Used at indices 5, 29, 36 and 43 to load the requested length: array
                        // size, comparison bound, substring end and fill width.
                        frame.push(frame.getLocal(code[pc + 1]));
                        pc += 2;
                        continue;
                    }
                case -1416261247:
                    {
                        // Index 28 pushes the length of the decimal string so it can be compared
                        // with the request.
                        int stringLength = ((String) frame.pop().getObject()).length();
                        GenericObject value = new GenericObject();
                        value.setInt(stringLength);
                        frame.push(value);
                        pc++;
                        continue;
                    }
                case -1373660690:
                    {
                        // Needed because new BigInteger(byte[]) reads the bytes as two's
                        // complement; without abs a leading '-' would enter the digit string.
                        Object absolute = ((BigInteger) frame.pop().getObject()).abs();
                        GenericObject value = new GenericObject();
                        value.setObject(absolute);
                        frame.push(value);
                        pc++;
                        continue;
                    }
                case -1348965138:
                    {
                        // The radix is the 10 pushed at index 22, popped before the number beneath
                        // it, so the digits are decimal.
                        int radix = frame.pop().getInt();
                        Object text = ((BigInteger) frame.pop().getObject()).toString(radix);
                        GenericObject value = new GenericObject();
                        value.setObject(text);
                        frame.push(value);
                        pc++;
                        continue;
                    }
                case -1137621194:
                    {
                        // Index 9 stores the new byte array in local 2.
                        GenericObject value = frame.pop();
                        frame.setLocal(code[pc + 1], value);
                        pc += 2;
                        continue;
                    }
                case -913971831:
                    {
                        // Index 7 pops the requested length as the size; the operand 8 is passed
                        // through to newarray as the element type, and nextBytes later casts the
                        // result to byte[].
                        int size = frame.pop().getInt();
                        int elementType = code[pc + 1];
                        GenericObject value = new GenericObject();
                        value.newarray(size, elementType);
                        frame.push(value);
                        pc += 2;
                        continue;
                    }
                case -679239723:
                    {
                        // Index 11 loads the SecureRandom below the byte array, so the nextBytes
                        // step pops the array first.
                        frame.push(frame.getLocal(code[pc + 1]));
                        pc += 2;
                        continue;
                    }
                case -363905373:
                    // Return after right padding with '0'.
                    return (String) frame.pop().getObject();
                case -89725916:
                    {
                        // nextBytes fills the array in place and pushes nothing; local 2 still
                        // names the same array, now random.
                        Object bytes = frame.pop().getObject();
                        ((SecureRandom) frame.pop().getObject()).nextBytes((byte[]) bytes);
                        pc++;
                        continue;
                    }
                case 9042970:
                    {
                        GenericObject value = new GenericObject();
                        value.setInt(10);
                        frame.push(value);
                        pc++;
                        continue;
                    }
                case 118408965:
                    {
                        // Index 24 stores the digit string in local 3, which is read three times
                        // afterwards.
                        GenericObject value = frame.pop();
                        frame.setLocal(code[pc + 1], value);
                        pc += 2;
                        continue;
                    }
                case 284129580:
                    {
                        // Used at indices 26, 33 and 40 to load the digit string from local 3.
                        frame.push(frame.getLocal(code[pc + 1]));
                        pc += 2;
                        continue;
                    }
                case 946146498:
                    {
                        // Index 35 pushes 0 as the substring start, beneath the length that
                        // becomes the end.
                        GenericObject value = new GenericObject();
                        value.setInt(0);
                        frame.push(value);
                        pc++;
                        continue;
                    }
                case 1069005464:
                    // Return after truncation to `length` digits.
                    return (String) frame.pop().getObject();
                case 1197956097:
                    {
                        // Pops run in reverse of the pushes at indices 40, 42 and 43: width first,
                        // then the fill character, then the string.
                        int totalLength = frame.pop().getInt();
                        // The fill character comes from the int 48 pushed just before, which is
                        // '0'.
                        char fillChar = frame.pop().getChar();
                        String filled = Utils.fillCharsToStringRight((String) frame.pop().getObject(), fillChar, totalLength);
                        GenericObject value = new GenericObject();
                        value.setObject(filled);
                        frame.push(value);
                        pc++;
                        continue;
                    }
                case 1306942650:
                    {
                        GenericObject value = new GenericObject();
                        value.setInt(48);
                        frame.push(value);
                        pc++;
                        continue;
                    }
                case 1344804155:
                    {
                        // Index 2 creates the generator with the default constructor, so every
                        // call gets a fresh instance.
                        SecureRandom random = new SecureRandom();
                        // These two pops drop the placeholder pushed for SecureRandom and its
                        // duplicate; only the new instance stays on the stack.
                        frame.pop();
                        frame.pop();
                        GenericObject value = new GenericObject();
                        value.setObject(random);
                        frame.push(value);
                        pc++;
                        continue;
                    }
                case 1432098325:
                    {
                        int end = frame.pop().getInt();
                        int begin = frame.pop().getInt();
                        // The digits kept are the leading ones. This is reached only when the
                        // string is at least `length` long, so substring(0, length) stays in
                        // range.
                        Object substring = ((String) frame.pop().getObject()).substring(begin, end);
                        GenericObject value = new GenericObject();
                        value.setObject(substring);
                        frame.push(value);
                        pc++;
                        continue;
                    }
                case 1905972339:
                    {
                        // Used at indices 0 and 16. The stub only reserves stack slots for the
                        // constructor steps, which pop and discard it with its copy; at index 16
                        // it lies below the array passed to new BigInteger.
                        StubObject stub = new StubObject("java.security.SecureRandom");
                        GenericObject value = new GenericObject();
                        value.setObject(stub);
                        frame.push(value);
                        pc++;
                        continue;
                    }
                case 1907147825:
                    {
                        // Index 3 stores the SecureRandom in local 1.
                        GenericObject value = frame.pop();
                        frame.setLocal(code[pc + 1], value);
                        pc += 2;
                        continue;
                    }
                case 1982340783:
                    {
                        Object bytes = frame.pop().getObject();
                        // new BigInteger(byte[]) reads the bytes as a big-endian two's-complement
                        // number, so a first byte of 0x80 or more gives a negative value.
                        BigInteger number = new BigInteger((byte[]) bytes);
                        // The same two placeholders are dropped here, after the byte array has
                        // been taken off the top.
                        frame.pop();
                        frame.pop();
                        GenericObject value = new GenericObject();
                        value.setObject(number);
                        frame.push(value);
                        pc++;
                        continue;
                    }
                case 1992870450:
                    {
                        // The requested length was pushed last, so it is popped first as `right`;
                        // the string length is the left operand. Only a shorter string jumps to
                        // the padding branch; an equal or longer one falls through to substring.
                        int right = frame.pop().toInt();
                        if (frame.pop().toInt() < right) {
                            pc = code[pc + 1];
                            continue;
                        }
                        pc += 2;
                        continue;
                    }
                // Any word that is not a listed opcode leaves pc where it is.
                default:
                    continue;
            }
        }
    }

    /**
     * 产生秘钥
     */
    private static byte[] genSecretKey() {
        // Locals are 0 the KeyGenerator, null until getInstance succeeds; 1 the throwable on the
        // handler path or the SecretKey on the normal path; 2 the encoded key bytes.
        try {
		// On success, returns the encoded form of a key from a KeyGenerator initialized to 128
		// bits. A NoSuchAlgorithmException from getInstance is printed and null is returned, so
		// callers must handle null.
		Frame frame = new Frame(2, 3);
		// 虚拟机指令序列，按操作码逐条解释执行；异常统一转到第33条指令处理
		int[] code = {-682363016, -170502191, 0, 1194147046, 1215533313, 1813524837, 0, -1262578408, 16, 1601722210,
                    1, -106342312, 1, -1520149146, -534067787, -1154311730, 166821756, 0, 1590238982, -1545125511,
                    -2089020583, 0, -982141781, -1790308397, 1, -227387440, 1, -2075149362, -297646772, 2, 1302476574,
                    2, 1953326645, 80100085};
		// Indices 0 and 1 store null in local 0; 3 to 5 obtain the KeyGenerator; 7 jumps to 16; 16
		// to 32 initialize it, generate the key and return its encoding; 9 to 15 form the handler;
		// 33 is the dispatch step.
		int pc = 0;
        // Only the steps at indices 3, 4, 5 and 7 carry their own try; a failure in init,
        // generateKey or getEncoded escapes the loop and reaches the outer catch.
        while (true) {
	        	switch (code[pc]) {
	        		case -2089020583:
	        			{
	        				// Index 20 loads the generator from local 0 so that generateKey can
	        				// pop it.
	        				frame.push(frame.getLocal(code[pc + 1]));
	        				pc += 2;
	        				continue;
	        			}
	        		case -2075149362:
	        			{
	        				// Index 27 pushes the key's encoded bytes, the value the method
	        				// finally returns.
	        				Object encoded = ((SecretKey) frame.pop().getObject()).getEncoded();
	        				GenericObject value = new GenericObject();
	        				value.setObject(encoded);
	        				frame.push(value);
	        				pc++;
	        				continue;
	        			}
	        		case -1790308397:
	        			{
	        				// Index 23 stores the SecretKey in local 1.
	        				GenericObject value = frame.pop();
	        				frame.setLocal(code[pc + 1], value);
	        				pc += 2;
	        				continue;
	        			}
	        		case -1545125511:
	        			{
	        				// Index 19 pops the 128 pushed at index 18, then the generator loaded
	        				// at index 16, and initializes it; nothing is pushed.
	        				int keySize = frame.pop().getInt();
	        				((KeyGenerator) frame.pop().getObject()).init(keySize);
	        				pc++;
	        				continue;
	        			}
	        		// Index 13 prints the trace of the exception loaded from local 1 at index 11;
	        		// the cast assumes the dispatch step matched a NoSuchAlgorithmException.
	        		case -1520149146:
	        			((NoSuchAlgorithmException) frame.pop().getObject()).printStackTrace();
	        			pc++;
	        			continue;
	        		case -1262578408:
	        			try {
	        				// The normal path jumps to index 16, over the handler code at 9 to 15
	        				// that runs only after an exception.
	        				pc = code[pc + 1];
	        				continue;
	        			} catch (Exception ex) {
	        				GenericObject tmp = new GenericObject();
	        				tmp.setObject(ex);
	        				frame.push(tmp);
	        				frame.setExpPc(pc);
	        				frame.setEx(ex);
	        				// Index 33 holds the dispatch opcode. The throwable is pushed before
	        				// the jump so the handler's first step, a store into local 1, receives
	        				// it.
	        				pc = 33;
	        				continue;
	        			} catch (Error err) {
	        				GenericObject tmp = new GenericObject();
	        				tmp.setObject(err);
	        				frame.push(tmp);
	        				frame.setExpPc(pc);
	        				frame.setError(err);
	        				pc = 33;
	        				continue;
	        			}
	        		case -1154311730:
	        			// Index 15 returns the null pushed at index 14, ending the handler path.
	        			return (byte[]) frame.pop().getObject();
	        		case -982141781:
	        			{
	        				// Index 22 generates the key from the generator initialized at index
	        				// 19.
	        				Object key = ((KeyGenerator) frame.pop().getObject()).generateKey();
	        				GenericObject value = new GenericObject();
	        				value.setObject(key);
	        				frame.push(value);
	        				pc++;
	        				continue;
	        			}
	        		case -682363016:
	        			{
	        				// Index 0 pushes the null that index 1 stores, so local 0 holds a
	        				// value even if getInstance fails.
	        				GenericObject value = new GenericObject();
	        				value.setObject(null);
	        				frame.push(value);
	        				pc++;
	        				continue;
	        			}
	        		case -534067787:
	        			{
	        				GenericObject value = new GenericObject();
	        				value.setObject(null);
	        				frame.push(value);
	        				pc++;
	        				continue;
	        			}
	        		case -297646772:
	        			{
	        				// Index 28 stores the encoded key in local 2.
	        				GenericObject value = frame.pop();
	        				frame.setLocal(code[pc + 1], value);
	        				pc += 2;
	        				continue;
	        			}
	        		case -227387440:
	        			{
	        				// Index 25 loads the SecretKey from local 1 for getEncoded.
	        				frame.push(frame.getLocal(code[pc + 1]));
	        				pc += 2;
	        				continue;
	        			}
	        		case -170502191:
	        			{
	        				// Index 1 stores the initial null in local 0.
	        				GenericObject value = frame.pop();
	        				frame.setLocal(code[pc + 1], value);
	        				pc += 2;
	        				continue;
	        			}
	        		case -106342312:
	        			{
	        				// Index 11 loads the saved throwable from local 1 for printing.
	        				frame.push(frame.getLocal(code[pc + 1]));
	        				pc += 2;
	        				continue;
	        			}
	        		case 80100085:
	        			{
	        				// The single entry Exp(3, 7, 9) covers the guarded steps from index 3
	        				// and names 9, the store step that opens the handler.
	        				Exp[] expTable = new Exp[1];
	        				expTable[0] = new Exp(3, 7, 9);
	        				Throwable exObj = frame.getEx();
	        				int[] relations = new int[1];
	        				for (int index = 0; index < 1; index++) {
	        					relations[index] = 0;
	        				}
	        				// The table has a single entry, and only a NoSuchAlgorithmException
	        				// marks it as matching; other throwables go to throwException or
	        				// throwError.
	        				if (exObj instanceof NoSuchAlgorithmException) {
	        					relations[0] = 1;
	        				}
	        				int handleIndex = frame.findCatchBlock(expTable, relations);
	        				if (handleIndex != -1) {
	        					// The handler prints the stack trace, pushes null and returns it.
	        					pc = expTable[handleIndex].handlerPc;
	        					continue;
	        				}
	        				if (exObj instanceof Exception) {
	        					frame.throwException();
	        					continue;
	        				}
	        				frame.throwError();
	        				continue;
	        			}
	        		case 166821756:
	        			{
	        				// Index 16 loads the generator from local 0 for init.
	        				frame.push(frame.getLocal(code[pc + 1]));
	        				pc += 2;
	        				continue;
	        			}
	        		case 1194147046:
	        			try {
	        				GenericObject value = new GenericObject();
	        				// This value is the algorithm name; the next opcode reads it back with
	        				// getObject and passes it to KeyGenerator.getInstance.
	        				value.setString("QUVT");
	        				frame.push(value);
	        				pc++;
	        				continue;
	        			} catch (Exception ex) {
	        				GenericObject tmp = new GenericObject();
	        				tmp.setObject(ex);
	        				frame.push(tmp);
	        				frame.setExpPc(pc);
	        				frame.setEx(ex);
	        				pc = 33;
	        				continue;
	        			} catch (Error err) {
	        				GenericObject tmp = new GenericObject();
	        				tmp.setObject(err);
	        				frame.push(tmp);
	        				frame.setExpPc(pc);
	        				frame.setError(err);
	        				pc = 33;
	        				continue;
	        			}
	        		case 1215533313:
	        			try {
	        				// getInstance throws NoSuchAlgorithmException when no installed
	        				// provider offers the name popped here; the catch records it and jumps
	        				// to the dispatch step, which sends it to the handler.
	        				KeyGenerator generator = KeyGenerator.getInstance((String) frame.pop().getObject());
	        				GenericObject value = new GenericObject();
	        				value.setObject(generator);
	        				frame.push(value);
	        				pc++;
	        				continue;
	        			} catch (Exception ex) {
	        				GenericObject tmp = new GenericObject();
	        				tmp.setObject(ex);
	        				frame.push(tmp);
	        				frame.setExpPc(pc);
	        				frame.setEx(ex);
	        				pc = 33;
	        				continue;
	        			} catch (Error err) {
	        				GenericObject tmp = new GenericObject();
	        				tmp.setObject(err);
	        				frame.push(tmp);
	        				frame.setExpPc(pc);
	        				frame.setError(err);
	        				pc = 33;
	        				continue;
	        			}
	        		case 1302476574:
	        			{
	        				// Index 30 loads the encoded key from local 2 for the return at index
	        				// 32.
	        				frame.push(frame.getLocal(code[pc + 1]));
	        				pc += 2;
	        				continue;
	        			}
	        		case 1590238982:
	        			{
	        				GenericObject value = new GenericObject();
	        				// Index 18 pushes the key size 128.
	        				value.setInt(128);
	        				frame.push(value);
	        				pc++;
	        				continue;
	        			}
	        		case 1601722210:
	        			{
	        				// Index 9 stores the throwable pushed by the failing step into local
	        				// 1; it is the first handler step.
	        				GenericObject value = frame.pop();
	        				frame.setLocal(code[pc + 1], value);
	        				pc += 2;
	        				continue;
	        			}
	        		case 1813524837:
	        			try {
	        				// Index 5 stores the generator in local 0, replacing the initial null.
	        				GenericObject value = frame.pop();
	        				frame.setLocal(code[pc + 1], value);
	        				pc += 2;
	        				continue;
	        			} catch (Exception ex) {
	        				GenericObject tmp = new GenericObject();
	        				tmp.setObject(ex);
	        				frame.push(tmp);
	        				frame.setExpPc(pc);
	        				frame.setEx(ex);
	        				pc = 33;
	        				continue;
	        			} catch (Error err) {
	        				GenericObject tmp = new GenericObject();
	        				tmp.setObject(err);
	        				frame.push(tmp);
	        				frame.setExpPc(pc);
	        				frame.setError(err);
	        				pc = 33;
	        				continue;
	        			}
	        		case 1953326645:
	        			// Index 32 returns the encoded key bytes; this and index 15 are the only
	        			// exits.
	        			return (byte[]) frame.pop().getObject();
	        		default:
	        			continue;
	        	}
        }
        } catch (Throwable undeclared) {
            // A throwable not handled inside the loop is passed to rethrow$, and whatever rethrow$
            // returns is thrown.
            throw rethrow$(undeclared);
        }
    }


/**
 * The only entry point builds a new Frame on every call, so separate calls share no interpreter
 * state.
 */
    // A small interpreter that runs a table of encoded instructions over a frame of values and returns a string.
    public static String mDecode(String keyChar, String text) {
        // Locals are 0 keyChar, 1 text, 2 key bytes, 3 and 4 the decoded data, 5 i, 6 data length,
        // 7 current key byte, 8 j, 9 key length and 10 a second reference to the key array.
        try
        {
            // Locals 0 and 1 receive the two arguments before the first instruction runs. The
            // operand stack starts empty, so the first instructions must load values before
            // anything pops.
            Frame frame = new Frame(4,11);
            GenericObject local0 = new GenericObject();
            local0.setObject(keyChar);
            frame.setLocal(0, local0);
            GenericObject local1 = new GenericObject();
            local1.setObject(text);
            frame.setLocal(1, local1);
            // Each instruction is an opcode word followed by its operands. One-operand steps
            // advance pc by 2 and two-operand steps by 3. Jumps load an absolute index into this
            // array, so inserting or removing any word shifts every later index: jump targets,
            // catch-table bounds and the fixed failure index 110 would all need updating together.
            int[] code = {-831634551, 1, -1727137485, -1316247557, 7, -409212853, -875037118, -643491910, 0, -1611036183, -476213260, 2, -1315740369, 1, -994016550, -613860733, -1616718053, 3, -2078200714, 3, -1083428067, 4, -786987181, 70616947, 5, -1866567749, 3, 1302621222, 480949242, 6, 1620396381, 91, 190759399, 2, -2136437975, -773809768, 10, -499197572, 701560107, 9, 1829226652, -537601935, 8, -1288141944, 69, -736501948, 10, -1270095570, 8, 1543897036, 120256099, 7, 1627430400, 3, 1945164280, 5, -758460386, 4, -265632407, 5, 1266425856, -90680334, 7, 324467560, -1920455925, -2106985026, 542778023, 8, 1, 918620124, 8, 2118115487, 9, 1408413393, 45, -1627710932, 5, -512673594, 88, -16703632, 5, -243251344, 367937614, -453271126, 88, -1637212388, 5, 100, -730895820, 5, 1, -1013707510, 5, -219822168, 6, 1784522015, 32, -1628665311, 1550698049, 198866216, 3, 745109930, 1811552486, -1321991509, 2, -1177246798, 2, 308204985, 1571642723, 556298252, 150249501};
            // Indices in code: 0 to 6 return "" when checkEmpty(text) is true; 7 to 16 put the
            // keyChar bytes in local 2 and the Base64-decoded text in local 3; 18 to 28 alias it
            // in local 4, set i to 0 and store the length; 30 jumps to the loop test at 91; 32 to
            // 73 XOR data[i] with every key byte; 75 to 88 advance i, adding 100 more when i > 0
            // and i % 100 == 0; 97 to 102 build and return the String; 103 to 109 print and return
            // "".
            int pc = 0;
            // The loop ends only through a return step or a throwable escaping to the outer catch.
            // Many labels share an identical body. Each label is still a separate opcode the table
            // may use, so a body that looks like a copy cannot be dropped unless every use of its
            // label in code is rewritten.
            while(true)
            {
                // There is no default branch. If pc lands on a word that is not a case label,
                // nothing matches, pc stays the same and the loop spins forever, so pc must only
                // ever point at opcode words.
                switch(code[pc]) {
                    // This duplicates the top entry. peek leaves it in place, so the stack grows
                    // by one. The step at 1227 does the same.
                    case -2136437975: {
                        try {
                            // At index 34 the key array loaded from local 2 is duplicated: one
                            // copy goes to local 10 for the inner loop's reads, the other feeds
                            // the length step at index 37.
                            frame.push(frame.peek());
                            pc++;
                        }catch(java.lang.Exception e){
                            // The failure path does three things before jumping to index 110: it
                            // pushes the throwable as a value, records the failing pc, and saves
                            // the throwable on the frame. The step at 110 reads this saved state
                            // to choose a handler, so all three calls must happen before the jump.
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            // Every guarded step sends failures to this same index 110, so the
                            // catch-table step must stay at exactly that position in code.
                            pc = 110;
                        }catch(java.lang.Error e){
                            // Errors take the same path as exceptions, except that they are saved
                            // with setError instead of setEx.
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // Index 65 writes the XORed byte back; the array is the one loaded from local
                    // 3 at index 52 and the index is i from index 54, so the decoded data is
                    // changed in place.
                    case -2106985026: {
                        try {
                            // Entries are popped in reverse push order: value on top, then index,
                            // then the array reference. The array must therefore be pushed first
                            // and the value last.
                            GenericObject idx2 = frame.pop();
                            GenericObject idx1 = frame.pop();
                            GenericObject idx0 = frame.pop();
                            Object idx3 = idx0.getObject();
                            // Only byte and boolean arrays are written. For any other array type
                            // nothing is stored, no error is raised, and pc still advances.
                            if (idx3 instanceof byte[])
                                ((byte[])idx3)[idx1.getInt()] = (byte)idx2.getByte();
                            if (idx3 instanceof boolean[])
                                ((boolean[])idx3)[idx1.getInt()] = (boolean)idx2.getBoolean();
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This is a load step: the operand is a local index and the entry found there
                    // is pushed. Many labels share this body.
                    case -2078200714: {
                        // Index 18 loads the decoded array from local 3; the store at index 20
                        // then puts the same reference in local 4, so both locals name one array.
                        try {
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // The popped value is narrowed with a (byte) cast, which keeps only the low 8
                    // bits of what getByte returns, and is pushed as a new entry.
                    case -1920455925: {
                        // Index 64 narrows the XOR result from index 63 to a byte before the array
                        // write at index 65.
                        try {
                            GenericObject x = frame.pop();
                            GenericObject idx0 = new GenericObject();
                            idx0.setByte((byte)x.getByte());
                            frame.push(idx0);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // Index 25 loads the decoded array from local 3 so its length can be taken at
                    // index 27.
                    case -1866567749: {
                        try {
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -1727137485: {
                        try {
                            // A popped value that is not a String throws ClassCastException here
                            // and goes to index 110.
                            String x = (String) frame.pop().getObject();
                            // The checkEmpty result is pushed as a boolean entry, ready for a
                            // conditional branch step to pop.
                            boolean idx0 = (boolean)StringUtils.checkEmpty(x);
                            GenericObject x2 = new GenericObject();
                            x2.setBoolean(idx0);
                            // A true flag leads to the early return of an empty string at indices
                            // 5 and 6; StringUtils.checkEmpty decides which inputs count.
                            frame.push(x2);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This adds the second operand to the int local named by the first operand,
                    // without touching the stack, then skips both operands. The steps at 535 and
                    // 1022 behave the same way.
                    case -1637212388: {
                        // At index 85 this adds 100 to i in local 5; with the +1 at index 88 the
                        // next processed index is i + 101, so after 100 the loop resumes at 201
                        // and after 300 at 401.
                        try {
                            frame.iinc(code[pc + 1], code[pc + 2]);
                            pc += 3;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -1628665311: {
                        try {
                            // This pushes a StubObject that carries only a class name, not a
                            // String value.
                            StubObject idx1 = new StubObject("java.lang.String");
                            // Index 97 pushes this placeholder and index 98 copies it; the String
                            // step at index 101 discards both and leaves only the new String.
                            GenericObject idx0 = new GenericObject();
                            idx0.setObject(idx1);
                            frame.push(idx0);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // Index 75 loads i for the i <= 0 test at index 77, so index 0 never triggers
                    // the extra 100 and byte 1 is still processed.
                    case -1627710932: {
                        try {
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This stores the popped entry itself in the named local, unlike the int-store
                    // steps, which store a new converted entry.
                    case -1616718053: {
                        try {
                            // Index 16 stores the Base64-decoded bytes in local 3, the array the
                            // loop modifies and finally turns back into a String.
                            GenericObject x = frame.pop();
                            frame.setLocal(code[pc + 1], x);
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -1611036183: {
                        try {
                            String x = (String)frame.pop().getObject();
                            // getBytes() with no argument uses the platform default charset, so
                            // the bytes for non-ASCII text depend on the running JVM. A null
                            // string throws NullPointerException and goes to index 110.
                            byte[] idx0 = (byte[])x.getBytes();
                            GenericObject x2 = new GenericObject();
                            // Index 9 turns keyChar into bytes, and index 10 keeps them in local 2
                            // as the XOR key.
                            x2.setObject(idx0);
                            frame.push(x2);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This store has no per-step catch, and neither do the plain load at 359, the
                    // print step, the empty-string push at 1247 and two of the return steps. Their
                    // failures skip the catch table and go straight to the outer handler.
                    case -1321991509: {
                        // Index 103 opens the handler: it stores the throwable that the failing
                        // step pushed into local 2, replacing the key bytes, which the handler no
                        // longer needs.
                        GenericObject x = frame.pop();
                        frame.setLocal(code[pc + 1], x);
                        pc += 2;
                        break; }
                    // This is branch-if-zero. It pops one value and jumps to the absolute index in
                    // its operand when the value reads as 0; otherwise it steps over the operand.
                    case -1316247557: {
                        // Index 3 jumps to 7 when the checkEmpty flag reads as 0, that is false; a
                        // true flag falls through to the early return.
                        try {
                            int x1 = (int)frame.pop().toInt();
                            if (x1 == 0) {
                                pc = code[pc + 1];
                            } else {
                                pc += 2;
                            }
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // Index 12 loads the text argument again for getBytes and Base64 decoding.
                    case -1315740369: {
                        try {
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This is an unconditional jump to the absolute index in the operand, with no
                    // stack effect. The step at 1253 does the same.
                    case -1288141944: {
                        // Index 43 enters the inner key loop at its test, index 69, so an empty
                        // key array performs no XOR at all.
                        try {
                            pc = code[pc + 1];
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // Index 47 loads j from local 8 as the key index for the read at index 49.
                    case -1270095570: {
                        try {
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -1177246798:
                        // Index 105 reloads the stored throwable for printing; like the store
                        // before it, this step has no catch.
                        frame.push(frame.getLocal(code[pc + 1]));
                        pc += 2;
                        break;
                    case -1083428067: {
                        try {
                            // Index 20 stores the alias in local 4, the array used for reading
                            // data[i] at index 56 while local 3 serves the write.
                            GenericObject x2 = frame.pop();
                            frame.setLocal(code[pc + 1], x2);
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -1013707510: {
                        try {
                            // Index 91 loads i for the outer loop test at index 95; the first pass
                            // arrives here from the jump at index 30.
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This is the same String-to-bytes step as the one at 247, and its charset
                    // dependence is the same.
                    case -994016550: {
                        try {
                            String x2 = (String)frame.pop().getObject();
                            byte[] idx0 = (byte[])x2.getBytes();
                            // The text becomes bytes at index 14 because the Base64 helper at
                            // index 15 takes a byte array.
                            GenericObject x = new GenericObject();
                            x.setObject(idx0);
                            frame.push(x);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This is another return step with the same rule: it is unguarded and casts to
                    // String.
                    case -875037118: {
                        // Index 6 returns the "" pushed at index 5, the result for text that
                        // checkEmpty flags.
                        Object x1 = frame.pop().getObject();
                        return (String) x1;
                    }
                    case -831634551: {
                        try {
                            // Index 0 loads the text argument from local 1, the first value the
                            // program needs.
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This pushes the int constant 0 and takes no operand. The step at 1342 does
                    // the same.
                    case -786987181: {
                        try {
                            // Index 22 pushes the starting value of i, which index 23 stores.
                            GenericObject x1 = new GenericObject();
                            x1.setInt(0);
                            frame.push(x1);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -773809768: {
                        try {
                            // Index 35 stores the duplicated key array in local 10.
                            GenericObject x2 = frame.pop();
                            frame.setLocal(code[pc + 1], x2);
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -758460386: {
                        try {
                            // Index 56 loads the alias from local 4 as the array for the read of
                            // data[i] at index 60.
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -736501948: {
                        try {
                            // Index 45 loads the key array from local 10 at the start of each
                            // inner loop pass.
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -730895820: {
                        try {
                            // Index 88 adds 1 to i in local 5; every pass of the outer loop ends
                            // here, whether or not the extra 100 was added.
                            frame.iinc(code[pc + 1], code[pc + 2]);
                            pc += 3;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -643491910: {
                        try {
                            // Index 7 loads keyChar from local 0; the jump at index 3 lands here
                            // for text that checkEmpty does not flag.
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -613860733: {
                        try {
                            byte[] arg = (byte[]) frame.pop().getObject();
                            // The popped byte array is decoded with the package's Base64 helper
                            // and the result is pushed as an object entry. A failed cast or any
                            // exception from decode goes to index 110.
                            byte[] x2 = (byte[])Base64.decode(arg);
                            // Index 15 lies inside the second catch-table range, so a decode
                            // failure prints its trace and the method returns "" instead of
                            // throwing.
                            GenericObject x1 = new GenericObject();
                            x1.setObject(x2);
                            frame.push(x1);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // The popped value is converted with toInt and stored as a fresh int entry in
                    // the local named by the operand. The local therefore never holds the popped
                    // entry itself. The steps at 838, 861, 999 and 1046 do the same.
                    case -537601935: {
                        try {
                            // Index 41 stores the 0 from index 40 as j in local 8, resetting the
                            // inner counter for each data byte.
                            GenericObject x1 = frame.pop();
                            GenericObject x2 = new GenericObject();
                            x2.setInt(x1.toInt());
                            frame.setLocal(code[pc + 1], x2);
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This jumps when the popped value is 0 or negative. For example, -3 and 0
                    // both jump, while 1 falls through to pc + 2.
                    case -512673594: {
                        try {
                            // At index 77 an i of 0 or less goes to index 88, so only i above 0
                            // reaches the modulo test.
                            int x2 = (int)frame.pop().toInt();
                            if (x2 <= 0) {
                                pc = code[pc + 1];
                            } else {
                                pc += 2;
                            }
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This pushes the length of the popped array as an int. A value that is not an
                    // array fails and goes to index 110.
                    case -499197572: {
                        try {
                            // Index 37 takes the key array's length, which index 38 stores in
                            // local 9 as the inner loop bound.
                            GenericObject x = frame.pop();
                            GenericObject idx0 = new GenericObject();
                            idx0.setInt(x.arrayLength());
                            frame.push(idx0);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -476213260: {
                        try {
                            // Index 10 stores the keyChar bytes in local 2.
                            GenericObject x2 = frame.pop();
                            frame.setLocal(code[pc + 1], x2);
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This jumps when the popped value is non-zero, the opposite test of the
                    // branch-if-zero step.
                    case -453271126: {
                        try {
                            // At index 83 a non-zero i % 100 goes to index 88; only a multiple of
                            // 100 falls through to the +100 at index 85. For i = 100 the remainder
                            // is 0, so i becomes 200 there and 201 at index 88.
                            int x2 = (int)frame.pop().toInt();
                            if (x2 != 0) {
                                pc = code[pc + 1];
                            } else {
                                pc += 2;
                            }
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This pushes a new entry holding the empty string. The step at 1247 does the
                    // same without a per-step catch.
                    case -409212853: {
                        try {
                            // Index 5 pushes the early result for text that checkEmpty flags.
                            GenericObject idx1 = new GenericObject();
                            idx1.setString("");
                            frame.push(idx1);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -265632407: {
                        try {
                            // Index 58 loads i again as the index for the read at index 60.
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This pushes the int constant 100, which is fixed in the step rather than
                    // read from an operand.
                    case -243251344: {
                        try {
                            // Index 81 supplies the divisor of i % 100 at index 82, so on this
                            // path the divisor is never zero.
                            GenericObject x = new GenericObject();
                            x.setInt(100);
                            frame.push(x);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -219822168: {
                        try {
                            // Index 93 loads the data length from local 6, the outer loop bound.
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -90680334: {
                        try {
                            // Index 61 loads the key byte kept in local 7 as the right operand of
                            // the XOR at index 63.
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case -16703632: {
                        try {
                            // Index 79 loads i for the modulo at index 82.
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case 70616947: {
                        try {
                            // Index 23 stores i = 0 in local 5.
                            GenericObject x1 = frame.pop();
                            GenericObject x2 = new GenericObject();
                            x2.setInt(x1.toInt());
                            frame.setLocal(code[pc + 1], x2);
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case 120256099: {
                        try {
                            // Index 50 stores the key byte read at index 49 in local 7 through
                            // toInt, so the XOR later reads it as an int entry.
                            GenericObject x1 = frame.pop();
                            GenericObject x2 = new GenericObject();
                            x2.setInt(x1.toInt());
                            frame.setLocal(code[pc + 1], x2);
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This step looks up the throwable saved by the failing step in a two-entry
                    // catch table. findCatchBlock returns the index of a matching entry or -1, and
                    // the matched entry's handlerPc becomes the next pc.
                    case 150249501: {
                        // The entries must stay in the same order as the flags in bitArray0,
                        // because the flag index and the table index are read as the same
                        // position.
                        Exp[] table0 = new Exp[2];
                        // Entry 0 covers the steps from index 0 and entry 1 those from index 7;
                        // neither reaches the return at index 6, and both name 103, where the
                        // handler stores the throwable, prints it and returns "".
                        table0[0] = new Exp(0, 5, 103);
                        table0[1] = new Exp(7, 102, 103);
                        Throwable ex = frame.getEx();
                        // There is one flag per table entry, and a flag of 1 marks an entry as
                        // able to accept the saved throwable. Both flags are set by the same
                        // Exception test, so for an Error both stay 0 and no entry can match.
                        int[] bitArray0 = new int[2];
                        for (int i = 0 ; i < 2; i++)
                            bitArray0[i] = 0;
                        if (ex instanceof java.lang.Exception)
                            bitArray0[0] = 1;
                        if (ex instanceof java.lang.Exception)
                            bitArray0[1] = 1;
                        int catchIdx = frame.findCatchBlock(table0, bitArray0);
                        // A result of -1 means no entry accepted the failure. It is then handed
                        // back to the frame to throw, and whatever leaves the loop reaches the
                        // outer catch.
                        if (catchIdx != -1)
                            pc = table0[catchIdx].handlerPc;
                        else {
                            // The Exception test picks between the two throw calls, so anything
                            // that is not an Exception goes through throwError.
                            if (ex instanceof java.lang.Exception)
                                frame.throwException();
                            else frame.throwError();
                        }
                        break; }
                    case 190759399: {
                        try {
                            // Index 32 loads the key bytes from local 2 at the start of each outer
                            // loop pass.
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case 198866216: {
                        try {
                            // Index 99 loads the modified data array from local 3, on top of the
                            // two placeholders for the String step.
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // The popped value must be an Exception object, such as the one pushed by a
                    // failure path. Its stack trace is printed and execution continues with the
                    // next word.
                    case 308204985: {
                        GenericObject x1 = frame.pop();
                        java.lang.Exception obj0 = (java.lang.Exception)x1.getObject();
                        obj0.printStackTrace();
                        // Index 107 is the only print in the program; the handler then returns an
                        // empty string.
                        pc++;
                        break; }
                    // The right operand is popped first, so the result is the lower entry XOR the
                    // top entry; for example, 90 ^ 60 = 102. The result is always pushed as a new
                    // int entry.
                    case 324467560: {
                        try {
                            // At index 63 the lower entry is data[i] from index 60 and the top is
                            // the key byte from index 61.
                            GenericObject idx0 = frame.pop();
                            GenericObject x = frame.pop();
                            GenericObject x2 = new GenericObject();
                            x2.setInt(x.getInt() ^ idx0.getInt());
                            frame.push(x2);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This pushes the lower entry modulo the top entry. Java's % takes the sign of
                    // the dividend, so -7 % 100 is -7 and 7 % -100 is 7.
                    case 367937614: {
                        try {
                            // Index 82 computes i % 100; i starts at 0 and only grows, so the
                            // remainder is never negative here.
                            GenericObject idx0 = frame.pop();
                            GenericObject x = frame.pop();
                            GenericObject x2 = new GenericObject();
                            // A zero divisor throws ArithmeticException, which is routed to index
                            // 110 like any other step failure.
                            x2.setInt(x.getInt() % idx0.getInt());
                            frame.push(x2);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case 480949242: {
                        try {
                            // Index 28 stores the data length in local 6; for text "IA==" the
                            // decoded array has length 1, so the outer loop runs once.
                            GenericObject x1 = frame.pop();
                            GenericObject x2 = new GenericObject();
                            x2.setInt(x1.toInt());
                            frame.setLocal(code[pc + 1], x2);
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case 542778023: {
                        try {
                            // Index 66 adds 1 to j in local 8 before the inner test at index 69.
                            frame.iinc(code[pc + 1], code[pc + 2]);
                            pc += 3;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This ends the run with the popped value. A null value returns null, and a
                    // value that is not a String throws ClassCastException straight to the outer
                    // catch.
                    case 556298252: {
                        // Index 109 returns the "" pushed at index 108, the handler's result.
                        Object arg = frame.pop().getObject();
                        return (String) arg;
                    }
                    case 701560107: {
                        try {
                            // Index 38 stores the key length in local 9; for a one-character
                            // keyChar in ASCII it is 1, so each selected byte is XORed once.
                            GenericObject x1 = frame.pop();
                            GenericObject x2 = new GenericObject();
                            x2.setInt(x1.toInt());
                            frame.setLocal(code[pc + 1], x2);
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case 745109930: {
                        try {
                            GenericObject arg = frame.pop();
                            byte[] idx1 = (byte[]) arg.getObject();
                            // new String(byte[]) also decodes with the platform default charset.
                            // It only reverses the getBytes steps exactly when both run under the
                            // same default.
                            String idx0 = (String)new String(idx1);
                            // After the array, two more entries are popped and discarded. This
                            // step therefore needs at least three values on the stack, and only
                            // the new String is pushed back.
                            frame.pop();
                            frame.pop();
                            // Index 101 yields the final text from the modified array.
                            GenericObject x1 = new GenericObject();
                            x1.setObject(idx0);
                            frame.push(x1);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case 918620124: {
                        try {
                            // Index 69 loads j for the inner loop test at index 73.
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case 1266425856: {
                        try {
                            GenericObject idx2 = frame.pop();
                            // The index is popped before the array reference, so the array must
                            // lie below the index on the stack.
                            int idx3 = (int)idx2.toInt();
                            // Index 60 reads data[i] through the alias in local 4, with i loaded
                            // at index 58.
                            GenericObject x1 = frame.pop();
                            GenericObject idx1 = new GenericObject();
                            Object val0 = x1.getObject();
                            // Byte and boolean arrays are read. For any other type, the entry
                            // pushed is a fresh GenericObject on which no value was ever set.
                            if (val0 instanceof byte[]) {
                                idx1.setByte((byte)((byte[])val0)[idx3]);
                            }
                            if (val0 instanceof boolean[]) {
                                idx1.setBoolean((boolean)((boolean[])val0)[idx3]);
                            }
                            frame.push(idx1);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case 1302621222: {
                        try {
                            // Index 27 takes the length of the decoded array for the bound stored
                            // at index 28.
                            GenericObject x = frame.pop();
                            GenericObject idx0 = new GenericObject();
                            idx0.setInt(x.arrayLength());
                            frame.push(idx0);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // The top of the stack is the right operand and the entry under it is the
                    // left. With 3 pushed before 5, the test is 3 < 5 and the jump is taken.
                    // Swapping the two pops would invert the comparison.
                    case 1408413393: {
                        try {
                            // At index 73 j < key length returns to index 45 for the next key
                            // byte; otherwise control falls to the i update at index 75.
                            int x2 = (int)frame.pop().toInt();
                            GenericObject x1 = frame.pop();
                            int idx0 = (int)x1.toInt();
                            if (idx0 < x2) {
                                pc = code[pc + 1];
                            } else {
                                pc += 2;
                            }
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This is the same array read as the step at 1116, with the same pop order and
                    // the same handling of other array types.
                    case 1543897036: {
                        try {
                            // Index 49 reads key[j] from the array in local 10.
                            GenericObject idx2 = frame.pop();
                            int idx3 = (int)idx2.toInt();
                            GenericObject x = frame.pop();
                            GenericObject idx1 = new GenericObject();
                            Object val0 = x.getObject();
                            if (val0 instanceof byte[]) {
                                idx1.setByte((byte)((byte[])val0)[idx3]);
                            }
                            if (val0 instanceof boolean[]) {
                                idx1.setBoolean((boolean)((boolean[])val0)[idx3]);
                            }
                            frame.push(idx1);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case 1550698049: {
                        try {
                            // Index 98 copies the String placeholder; the step at index 101 pops
                            // both copies.
                            frame.push(frame.peek());
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case 1571642723: {
                        // Index 108 pushes the handler's empty result; it has no catch, like the
                        // other handler steps.
                        GenericObject idx0 = new GenericObject();
                        idx0.setString("");
                        frame.push(idx0);
                        pc++;
                        break; }
                    case 1620396381: {
                        try {
                            // Index 30 jumps to the outer test at index 91, so empty decoded data
                            // skips the loop and returns an empty String.
                            pc = code[pc + 1];
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case 1627430400: {
                        try {
                            // Index 52 loads the data array from local 3 as the target of the
                            // write at index 65.
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This is the same compare-and-jump as the step at 1170, again popping the
                    // right operand first.
                    case 1784522015: {
                        try {
                            // At index 95 i < length returns to index 32; once i reaches or passes
                            // the length, including after a jump of 101, control falls to index
                            // 97.
                            int x2 = (int)frame.pop().toInt();
                            GenericObject x1 = frame.pop();
                            int idx0 = (int)x1.toInt();
                            if (idx0 < x2) {
                                pc = code[pc + 1];
                            } else {
                                pc += 2;
                            }
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    // This is the only return step with its own catch. A failed cast here is
                    // recorded like any guarded step failure, with pc set to 110, instead of
                    // leaving the method.
                    case 1811552486: {
                        try {
                            // Index 102 returns the String built at index 101, the normal result
                            // of the program.
                            Object arg0 = frame.pop().getObject();
                            return (String) arg0;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        // a failed return runs on into the store-to-local step
                        GenericObject x = frame.pop();
                        frame.setLocal(code[pc + 1], x);
                        pc += 2;
                        break; }
                    case 1829226652: {
                        try {
                            // Index 40 pushes the starting j, which index 41 stores.
                            GenericObject x1 = new GenericObject();
                            x1.setInt(0);
                            frame.push(x1);
                            pc++;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case 1945164280: {
                        try {
                            // Index 54 loads i as the write index for index 65.
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                    case 2118115487: {
                        try {
                            // Index 71 loads the key length from local 9 as the right operand of
                            // the test at index 73.
                            frame.push(frame.getLocal(code[pc + 1]));
                            pc += 2;
                        }catch(java.lang.Exception e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setEx(e);
                            pc = 110;
                        }catch(java.lang.Error e){
                            GenericObject caught = new GenericObject();
                            caught.setObject(e);
                            frame.push(caught);
                            frame.setExpPc(pc);
                            frame.setError(e);
                            pc = 110;
                        }
                        break; }
                }
            }
        }
        catch (Throwable throwable) {
            // Every throwable that leaves the loop passes through rethrow$ here. That includes
            // throwables from the catch-table step and from the steps that have no catch of their
            // own.
            throw rethrow$(throwable);
        }
    }
    /**
     * SM4 decryption mirroring encryptDataWithSM4: ECB when mode is ECB_MODE, else CBC with iv;
     * PKCS7 padding; the plaintext is read as UTF-8.
     */
    private String decryptDataWithSM4(String mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        SM4Context ctx = new SM4Context();
        ctx.isPadding = true;
        // mode 0 pairs with sm4_setkey_dec; an exception from the cipher is not caught here and
        // reaches the public caller, which records code 1004.
        ctx.mode = 0;
        SM4 sm4 = new SM4();
        sm4.sm4_setkey_dec(ctx, key);
        byte[] decrypted = ECB_MODE.equals(mode) ? sm4.sm4_crypt_ecb(ctx, data) : sm4.sm4_crypt_cbc(ctx, iv, data);
        // Decoding with a named charset replaces malformed byte sequences instead of throwing.
        return new String(decrypted, CHARSET);
    }

    /**
     * Inverse of mDecode: each selected byte of the text (0 to 100, 201 to 300, 401 to 500, ...)
     * is XORed with every byte of keyChar, then the whole is Base64-encoded.
     */
    public static String mEncode(String keyChar, String text) {
        // getBytes() without a charset uses the platform default, as mDecode does; both must run
        // under the same default for text outside ASCII to round-trip.
        byte[] key = keyChar.getBytes();
        byte[] data = text.getBytes();
        // The array is changed in place. For a 350-byte text, bytes 0 to 100 and 201 to 300
        // change, while 101 to 200 and 301 to 349 stay as they are.
        for (int i = 0; i < data.length; i++) {
            // Each selected byte is XORed with every key byte in turn, which equals one XOR with
            // all key bytes combined; keyChar "aa" cancels out and leaves the text unchanged.
            for (byte k : key) {
                data[i] = (byte) (data[i] ^ k);
            }
            // i > 0 keeps index 0 from triggering a skip; at 100 the loop adds 100 and its own
            // increment makes 201.
            if (i > 0 && i % 100 == 0) {
                i += 100;
            }
        }
        // Base64 output is turned into a String with the platform default charset.
        return new String(Base64.encode(data));
    }

    /**
     * Rethrows the throwable unchanged (checked ones too); declared to return so callers can write
     * {@code throw rethrow$(t)}.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
        // The cast to the type variable is erased, so it performs no check and t leaves exactly as
        // it came in.
        throw (T) t;
    }
}
