/*
 * Builds envelopes for EsafeMicroApp.decryptData the way a sender would and checks which error
 * code each stage reports. message wraps a fresh SM4 key and IV with SM2 under the given public
 * key, encrypts the text with SM4-CBC and Base64-encodes the JSON. The test calls decryptData
 * three times on one instance: before the matching private key is set, with a non-SM2 key_alg, and
 * with a valid SM2 envelope. After each call it reads getLastErrCode, because decryptData itself
 * only returns null.
 */
package com.symetor.esafe.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.symetor.esafe.crypto.gm.SM2Util;
import com.symetor.esafe.crypto.gm.SM4;
import com.symetor.esafe.crypto.gm.SM4Context;
import com.symetor.esafe.crypto.util.Base64;
import com.symetor.esafe.crypto.util.Utils;

class EsafeMicroAppTest {
	/**
	 * Key and IV are wrapped as their hex text, not as raw bytes, so the receiver must hex-decode
	 * after SM2 decryption.
	 */
	private static String message(String keyAlg, String publicKey, String text) throws Exception {
		SecureRandom random = new SecureRandom();
		byte[] key = new byte[16];
		byte[] iv = new byte[16];
		random.nextBytes(key);
		random.nextBytes(iv);
		SM4Context ctx = new SM4Context();
		SM4 sm4 = new SM4();
		sm4.sm4_setkey_enc(ctx, key);
		JSONObject json = new JSONObject();
		json.put("key_alg", keyAlg);
		json.put("encrypted_key", SM2Util.encrypt(Utils.hex2Byte(publicKey), Utils.bytes2Hex(key).getBytes()));
		json.put("encrypted_iv", SM2Util.encrypt(Utils.hex2Byte(publicKey), Utils.bytes2Hex(iv).getBytes()));
		json.put("alg", "SM4");
		json.put("alg_mode", "1");
		json.put("ciphertext", Utils.bytes2Hex(sm4.sm4_crypt_cbc(ctx, iv, text.getBytes(StandardCharsets.UTF_8))));
		// The whole JSON is Base64-encoded, so decryptData receives one printable string.
		return new String(Base64.encode(json.toJSONString().getBytes()));
	}

	@Test
	void decryptDataRunsUpToTheInterpretedCharset() throws Exception {
		// One key pair serves as both sender and receiver keys for every envelope below.
		Map<String, String> keys = SM2Util.generateKeyPairByJava();
		EsafeMicroApp app = new EsafeMicroApp();
		// generateKeyPair reads the generated pair under encoded map keys (EsafeMicroApp.java:76/82)
		app.generateKeyPair();
		// Even after generateKeyPair, app holds no private key matching keys, so decryptData
		// returns null with code 1001.
		assertNull(app.decryptData(message("SM2", keys.get("publicKey"), "hello")));
		assertEquals("1001", app.getLastErrCode());
		app.setPrivateKey(keys.get("privateKey"));
		// Once the matching private key is set, a key_alg other than SM2 is refused with null and
		// code 1002 before any unwrapping.
		assertNull(app.decryptData(message("RSA", keys.get("publicKey"), "hello")));
		assertEquals("1002", app.getLastErrCode());
		// SM2 unwrap and SM4-CBC unpadding succeed; new String(plain, charset) then fails on the
		// charset name that arrives encoded (EsafeMicroApp.java:1034); the interpreted handler sets its
		// own error code, kept as the code gives it
		assertNull(app.decryptData(message("SM2", keys.get("publicKey"), "hello")));
		// The code and the end of the message are compared with the exact strings the handler
		// stores, not with a readable form.
		assertEquals("MzAwNA==", app.getLastErrCode());
		assertTrue(app.getErrMsg().endsWith("VVRGLTg="), app.getErrMsg());
	}
}
