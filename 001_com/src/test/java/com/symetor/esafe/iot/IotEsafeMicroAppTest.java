/*
 * Exercises IotEsafeMicroApp.decryptData on envelopes that message builds in SM2 form (m "1") or
 * RSA form (m "0"), and checks the rules on time stamps. stamped appends a yyyyMMddHHmmss time,
 * shifted by a number of seconds, after a "|". decryptData returns the text before the stamp when
 * the time is accepted, and otherwise returns an empty string and sets a code. A second instance
 * built with the same private key but no public key shows the encryption refusal and a refusal of
 * the message already read.
 */
package com.symetor.esafe.iot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.symetor.esafe.crypto.gm.SM2Util;
import com.symetor.esafe.crypto.gm.SM4;
import com.symetor.esafe.crypto.gm.SM4Context;
import com.symetor.esafe.crypto.util.Base64;
import com.symetor.esafe.crypto.util.Utils;

class IotEsafeMicroAppTest {
	/**
	 * One SecureRandom is shared by all key and id generation in this class.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/** {p, e, n, m}: key wrapped by SM2 (m 1) or RSA (m 0), data SM4-ECB, n the key id keyed by p. */
	private static String message(String publicKey, KeyPair rsa, String text) throws Exception {
		byte[] key = new byte[16];
		RANDOM.nextBytes(key);
		// The key is wrapped as its hex text in both branches, so the receiver hex-decodes after
		// unwrapping.
		byte[] keyHex = Utils.bytes2Hex(key).getBytes();
		String p;
		if (rsa == null) {
			p = SM2Util.encrypt(Utils.hex2Byte(publicKey), keyHex);
		} else {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
			// RSA output is hex-encoded so that p is a string in both branches.
			p = Utils.bytes2Hex(cipher.doFinal(keyHex));
		}
		SM4Context ctx = new SM4Context();
		SM4 sm4 = new SM4();
		sm4.sm4_setkey_enc(ctx, key);
		JSONObject json = new JSONObject();
		json.put("p", p);
		// SM4 runs in ECB mode, so the envelope needs no IV field.
		json.put("e", Utils.bytes2Hex(sm4.sm4_crypt_ecb(ctx, text.getBytes(StandardCharsets.UTF_8))));
		// A random id makes each n different even when p and text repeat.
		json.put("n", Utils.encode(p, "id" + RANDOM.nextLong()));
		json.put("m", rsa == null ? "1" : "0");
		return new String(Base64.encode(json.toJSONString().getBytes()));
	}

	private static String stamped(String text, int seconds) {
		// Worked example: seconds −181 gives a stamp just over three minutes in the past; the
		// 1000L literal makes the multiplication long.
		return text + "|" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + seconds * 1000L));
	}

	@Test
	void decryptDataUnwrapsRefusesReplayAndChecksTheTime() throws Exception {
		Map<String, String> keys = SM2Util.generateKeyPairByJava();
		IotEsafeMicroApp app = new IotEsafeMicroApp(keys.get("privateKey"), keys.get("publicKey"));
		String msg = message(keys.get("publicKey"), null, stamped("hello|world", 0));
		// Only the last "|" field is taken as the stamp; the "|" inside the text survives.
		assertEquals("hello|world", app.decryptData(msg));
		assertEquals("0000", app.getLastErrCode());
		IotEsafeMicroApp other = new IotEsafeMicroApp(keys.get("privateKey"), null);
		// With no public key, encryptData returns null and sets code 4005.
		assertNull(other.encryptData("x"));
		assertEquals("4005", other.getLastErrCode());
		assertEquals("", other.decryptData(msg));
		assertEquals("9004", other.getLastErrCode());
		// A stamp 181 seconds old is refused with 1096, and one 70 seconds ahead with 1095, so
		// both windows are narrower than these offsets.
		assertEquals("", app.decryptData(message(keys.get("publicKey"), null, stamped("late", -181))));
		assertEquals("1096", app.getLastErrCode());
		assertEquals("", app.decryptData(message(keys.get("publicKey"), null, stamped("early", 70))));
		assertEquals("1095", app.getLastErrCode());

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair rsa = generator.generateKeyPair();
		// The RSA private key is passed as Base64 of its encoded form; no public key is needed to
		// decrypt.
		IotEsafeMicroApp rsaApp = new IotEsafeMicroApp(new String(Base64.encode(rsa.getPrivate().getEncoded())), null);
		// For this RSA envelope, a text without any stamp comes back whole with code 0000.
		assertEquals("no stamp", rsaApp.decryptData(message(null, rsa, "no stamp")));
		assertEquals("0000", rsaApp.getLastErrCode());
	}
}
