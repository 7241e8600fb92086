package com.symetor.esafe.crypto;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.symetor.esafe.crypto.gm.SM2Util;
import com.symetor.esafe.crypto.util.Base64;
import com.symetor.esafe.crypto.util.StringUtils;
import com.symetor.esafe.crypto.util.Utils;

import java.util.Map;

public class EsafeMicroApp {
	private static final boolean DEBUG = false;
	private static final String CHARSET = "UTF-8";
	private static final String SM2_ALG = "SM2";
	private static final String RSA_ALG = "RSA";
	private static final String SM4_ALG = "SM4";
	private static final String DES_ALG = "DES";
	private static final String AES_ALG = "AES";
	private static final String ECB_MODE = "0";
	private static final String CBC_MODE = "1";
	private MicroAppCInfo cInfo = null;

	/**
	 * SM2私钥
	 */
	private String privateKey = null;

	public String lastErrCode = "0000";// 最后一次错误码， 成功无错返回 0000
	public String errMsg = "success";// 错误描述，成功返回 success

	public EsafeMicroApp() {
		this(null);
	}

	public EsafeMicroApp(String privateKey) {
		if (cInfo == null) {
			cInfo = new MicroAppCInfo();
		}
		this.privateKey = privateKey;
	}

	/**
	 * SM2私钥
	 */
	public void setPrivateKey(String value) {
		this.privateKey = value;
	}

	/**
	 * 最后一次错误码， 成功无错返回 0000
	 */
	public String getLastErrCode() {
		return lastErrCode;
	}

	/**
	 * 错误描述，成功返回 success
	 */
	public String getErrMsg() {
		return errMsg;
	}

	/**
	 * 随机生成SM2的密钥对；尚未设置私钥时，同时保存生成的私钥
	 */
	public SM2KeyPair generateKeyPair() {
		SM2KeyPair keyPair = new SM2KeyPair();
		Map keyMap = SM2Util.generateKeyPairByJava();
		String generatedPrivateKey = (String) keyMap.get("cHFslrP3CCbbnG==");
		// A private key that is already set is kept; the generated one is then only returned in
		// the pair.
		if (privateKey == null) {
			setPrivateKey(generatedPrivateKey);
		}
		String publicKey = (String) keyMap.get("cHVibGljS2V5");
		keyPair.setPrivateKey(generatedPrivateKey);
		keyPair.setPublicKey(publicKey);
		return keyPair;
	}
	/**
	 * Returns null on every failure, with lastErrCode and errMsg set to describe it; cInfo keeps
	 * the fields of the most recent call.
	 */
	public String decryptData(String microAppCiphertext) {
		String plaintext = null;
		try {
			// 1、使用Base64解码
			String dataJson = new String(Base64.decode(microAppCiphertext));
			JSONObject json = JSON.parseObject(dataJson);
			String key_alg = json.getString("key_alg");// 密钥密文的加密算法
			// 对称密钥密文，SM2加密
			String encrypted_key = json.getString("encrypted_key");
			// IV密文，SM2加密
			String encrypted_iv = json.getString("encrypted_iv");
			String alg = json.getString("alg");// 对称加密算法
			String alg_mode = json.getString("alg_mode");// 对称加密算法模式
			String ciphertext = json.getString("ciphertext");// 密文
			// 存储到结构体中
			cInfo.setKey_alg(key_alg);
			cInfo.setEncrypted_key(encrypted_key);
			cInfo.setEncrypted_iv(encrypted_iv);
			cInfo.setAlg(alg);
			cInfo.setAlg_model(alg_mode);
			cInfo.setCiphertext(ciphertext);

			byte[] plaintext_keyByte = null;
			byte[] plaintext_ivByte = null;
			// 判断非对称密钥加密算法是不是SM2
			if (!SM2_ALG.equalsIgnoreCase(key_alg)) {
				lastErrCode = "1002";
				errMsg = "暂未实现" + key_alg;
				return plaintext;
			}
			if (privateKey == null) {
				lastErrCode = "1001";
				errMsg = "私钥不能为空";
				return plaintext;
			}
			// 2、密钥解密（SM2）
			// 使用SM2私钥解密，得到byte
			plaintext_keyByte = SM2Util.decrypt(privateKey, encrypted_key);
			// A 32-byte result is taken as hex text and converted, so 32 hex characters become a
			// 16-byte key; any other length is used as raw bytes.
			if (plaintext_keyByte.length == 32) {
				plaintext_keyByte = Utils.hex2Byte(new String(plaintext_keyByte));
			}
			// The IV is optional; when encrypted_iv is empty the stored IV stays null.
			if (StringUtils.isNotEmpty(encrypted_iv)) {
				// 使用SM2私钥解密，得到byte
				plaintext_ivByte = SM2Util.decrypt(privateKey, encrypted_iv);
				if (plaintext_ivByte.length == 32) {
					plaintext_ivByte = Utils.hex2Byte(new String(plaintext_ivByte));
				}
			}
			cInfo.setPlaintext_key(plaintext_keyByte);
			cInfo.setPlaintext_iv(plaintext_ivByte);
			// 3、业务数据解密
			if(SM4_ALG.equalsIgnoreCase(alg)) {
				// SM4数据解密
				plaintext = decryptDataWithSM4(cInfo.getAlg_mode(), cInfo.getCiphertext());
			} else if (DES_ALG.equalsIgnoreCase(alg)) {
				// 暂未实现
				lastErrCode = "1003";
				errMsg = "暂未实现" + alg;
			} else if (AES_ALG.equalsIgnoreCase(alg)) {
				// 暂未实现
				lastErrCode = "1003";
				errMsg = "暂未实现" + alg;
			} else {
				// 暂未实现
				lastErrCode = "1003";
				errMsg = "暂未实现" + alg;
			}
		} catch (Exception e) {
			e.printStackTrace();
			lastErrCode = "1004";
			errMsg = "内部错误：" + e.getMessage();
		}
		return plaintext;
	}
}
