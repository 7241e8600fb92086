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

public class IotEsafeMicroApp {
	private static final boolean DEBUG = true;

	private static final String CHARSET = "UTF-8";
	private static final String ECB_MODE = "0";
	private static final String CBC_MODE = "1";
	private static final String SM4_ALG = "SM4";

	private String privateKey = null;
	private String privateKeyRSA = null;
	private String publicKey = null;
	private byte[] wrapKey = null;
	private String wrapKeyId = null;
	private String fm = "";
	private int fileEncBlockSize = 1024;
	private String lastErrCode = "0000";
	private String errMsg = "success";
	private CacheMap<Object, Object> cacheMap = CacheMap.getDefault();
	private static final int ENCODEBLOCK_SIZE = 100;

	public IotEsafeMicroApp() {
		super();
	}

	public IotEsafeMicroApp(String privateKey, String publicKey) {
		super();
		this.publicKey = publicKey;
		setPrivateKey(privateKey);
	}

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

	public String getLastErrCode() {
		return this.lastErrCode;
	}

	public String getErrMsg() {
		return this.errMsg;
	}

	public String decryptData(String microAppCiphertext) {
		String plaintext = "";
		try {
			// base 64解码
			String p_b64_s = new String(Base64.decode(microAppCiphertext));
			// 解析到json对象
			JSONObject json = JSON.parseObject(p_b64_s);
			// 提取各个组成部分ciphertext
			String p_key_s = json.getString("p");
			String p_iv_s = json.getString("i");
			String p_data_s = json.getString("e");
			String n = json.getString("n");
			String modeFlag = json.getString("m");
			wrapKeyId = Utils.decode(p_key_s, n);
			// 明文key
			byte[] plaintext_keyByte = null;
			byte[] plaintext_ivByte = null;
			if (ECB_MODE.equals(modeFlag)) {
				plaintext_keyByte = RSAUtils.decryptByPrivateKey(Utils.hex2Byte(p_key_s), privateKeyRSA);// decrypt key
			} else {
				plaintext_keyByte = SM2Util.decrypt(privateKey, p_key_s);// decrypt key
			}
			if (plaintext_keyByte.length == 32) {
				plaintext_keyByte = Utils.hex2Byte(new String(plaintext_keyByte));
			}
			this.wrapKey = plaintext_keyByte;
			System.out.println("wrapKeyId:" + wrapKeyId);

			// 防重放：同一密钥只能使用一次
			String kv = (String) cacheMap.get(wrapKeyId);
			if (StringUtils.isNotEmpty(kv)) {
				lastErrCode = "9004";
				errMsg = "数据无效，重复使用";
				return plaintext;
			}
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

			if (StringUtils.isNotEmpty(p_data_s)) {
				// 明文data
				plaintext = decryptDataWithSM4(ECB_MODE, plaintext_keyByte, plaintext_ivByte, Utils.hex2Byte(p_data_s));
				int index = plaintext.lastIndexOf("|");
				if (index != -1) {
					String time = plaintext.substring(index + 1, plaintext.length());
					if (StringUtils.isNotEmpty(time) && time.length() == 14) {
						plaintext = plaintext.substring(0, index);
						Date curDate = new Date(); // 获取当前时间
						SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
						Date time0 = formatter.parse(time);

						long timediff = curDate.getTime() - time0.getTime();
						if (timediff < 0) {
							if (Math.abs(timediff) > 60000) {// 允许的时钟偏差:1分钟
								lastErrCode = "1095";
								errMsg = "数据无效，操作拒绝。";
								return "";
							}
						} else {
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
			e.printStackTrace();
			lastErrCode = "1004";
			errMsg = "内部错误：" + e.getMessage();
		}
		return plaintext;
	}

	public String encryptData(String plaintext) {
		String cipherData = null;
		try {
			byte[] encKey = wrapKey;
			if (encKey == null) {
				lastErrCode = "4005";
				errMsg = "加密密钥为空，请先调用decryptData方法解密数据！";
				return null;
			}
			String ciphertext = encryptDataWithSM4(ECB_MODE, encKey, null, plaintext);
			JSONObject json = new JSONObject();
			json.put("n", Utils.encode(ciphertext, wrapKeyId));
			json.put("e", ciphertext);
			cipherData = new String(Base64.encode(json.toJSONString().getBytes()));

		} catch (Exception e) {
			e.printStackTrace();
			lastErrCode = "2001";
			errMsg = "内部错误：" + e.getMessage();
		}
		return cipherData;
	}

	public String encryptDataOneWay(String plaintext) {
		String cipherData = null;
		try {
			byte[] encKey = genSecretKey();
			if (publicKey.length() == 128) {
				publicKey = "04" + publicKey;
			}
			String p_key_s = SM2Util.encrypt(Utils.hex2Byte(publicKey), encKey);// encrypt key
			String ciphertext = encryptDataWithSM4(ECB_MODE, encKey, null, plaintext);
			JSONObject json = new JSONObject();
			json.put("p", p_key_s);
			json.put("i", null);
			json.put("e", ciphertext);
			cipherData = new String(Base64.encode(json.toJSONString().getBytes()));

		} catch (Exception e) {
			e.printStackTrace();
			lastErrCode = "2001";
			errMsg = "内部错误：" + e.getMessage();
		}
		return cipherData;
	}

}
