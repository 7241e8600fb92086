/*
 * Tests the DCS client's SM2, SM3 and SM4 routines and its key negotiation, using a fixed private
 * scalar D and the public key PUB derived from it. The first test checks C1C3C2 lengths and
 * signatures. The second negotiates a work-key cipher and uses it with a PBE password. The third
 * opens the message from workkey_nego_and_data_encrypt_cpa by hand, as a server would, which pins
 * down its byte layout.
 */
package com.zenvora.ccbft.es;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.zenvora.ccbft.es.entity.DCSSecException;
import com.zenvora.ccbft.es.entity.RetCipherKey;
import com.zenvora.ccbft.es.sm2.SM2Crypto;
import com.zenvora.ccbft.es.sm3.SMS3;
import com.zenvora.ccbft.es.sm4.SMS4;
import com.zenvora.ccbft.es.utils.ArrayUtil;
import com.zenvora.ccbft.es.utils.Base64;
import com.zenvora.ccbft.es.utils.DCSSecsUtil;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.junit.jupiter.api.Test;

class DcsClientTest {
	private static final byte[] D = DCSSecsUtil.hexToByteArray("531a4fdbb01a46b322b9baceb7eff9397fc7ec5ede596c535b1742d5e7fcb603");
	private static final byte[] PUB = publicKey(D);
	private static final byte[] USER = "alice".getBytes();
	private static final byte[] PBE = "pass1234".getBytes();

	/**
	 * Builds the public key as 64 raw bytes: X then Y, each left-padded to 32 bytes.
	 */
	private static byte[] publicKey(byte[] d) {
		ECPoint q = GMNamedCurves.getByName("sm2p256v1").getG().multiply(new BigInteger(1, d)).normalize();
		return ArrayUtil.mergeByteArray(BigIntegers.asUnsignedByteArray(32, q.getAffineXCoord().toBigInteger()),
				BigIntegers.asUnsignedByteArray(32, q.getAffineYCoord().toBigInteger()));
	}

	@Test
	void sm2EncryptDecryptSignVerify() throws Exception {
		byte[] plain = "1234567809ABCDEF1234567809ABCDEF".getBytes();
		byte[] cipher = SM2Crypto.doSM2Encrypt_C1C3C2(PUB, plain);
		// Worked length: a 64-byte C1 point, a 32-byte C3 digest and a C2 as long as the 32-byte
		// plain text give 128.
		assertEquals(64 + 32 + plain.length, cipher.length);
		assertArrayEquals(plain, SM2Crypto.doSM2Decrypt_C1C3C2(D, cipher));
		byte[] sign = SM2Crypto.doSM2Sign(D, plain);
		assertTrue(SM2Crypto.doSM2SignVerify(PUB, plain, sign));
		assertFalse(SM2Crypto.doSM2SignVerify(PUB, "changed".getBytes(), sign));
		// A 63-byte public key is refused with DCSSecException.
		assertThrows(DCSSecException.class, () -> SM2Crypto.doSM2Encrypt_C1C3C2(Arrays.copyOf(PUB, 63), plain));
	}

	@Test
	void negotiatedKeyEncryptsAndDecrypts() throws Exception {
		RetCipherKey nego = DCSAPPClientAPI.workkey_nego_cpa(USER, PBE, Base64.b64_encode(PUB));
		// The negotiated key cipher is 108 bytes here.
		assertEquals(108, nego.getKeyCipher().length);
		byte[] text = "hello DCS".getBytes(StandardCharsets.UTF_8);
		byte[] cipher = DCSAPPClientAPI.data_encrypt_cpa(USER, PBE, nego.getKeyCipher(), text);
		assertArrayEquals(text, DCSAPPClientAPI.data_decrypt_cpa(USER, PBE, nego.getKeyCipher(), cipher));
		DCSSecException wrong = assertThrows(DCSSecException.class,
				() -> DCSAPPClientAPI.data_decrypt_cpa(USER, "pass12345".getBytes(), nego.getKeyCipher(), cipher));
		// A wrong PBE is reported as "check pbe not match" instead of producing wrong text.
		assertTrue(wrong.getMessage().contains("check pbe not match"));
		// The 3-byte PBE "abc" is refused already at negotiation.
		assertThrows(DCSSecException.class, () -> DCSAPPClientAPI.workkey_nego_cpa(USER, "abc".getBytes(), Base64.b64_encode(PUB)));
	}

	@Test
	void serverOpensNegotiationWithData() throws Exception {
		byte[] text = "payload for the server".getBytes(StandardCharsets.UTF_8);
		RetCipherKey nego = DCSAPPClientAPI.workkey_nego_and_data_encrypt_cpa(USER, PBE, Base64.b64_encode(PUB), text);
		byte[] msg = Base64.b64_decode(nego.getKeySM2Cipher());
		// Layout as read here: at offset 10, a 2-byte low-high length L of the SM2 part; the SM2
		// part at 12; a 32-byte MAC at 12+L; then the SM4-ECB body from 44+L.
		int sm2Len = ArrayUtil.ByteLH2Short(msg, 10);
		byte[] saltAndKey = SM2Crypto.doSM2Decrypt_C1C3C2(D, ArrayUtil.SubArray(msg, 12, sm2Len));
		// The work key is bytes 16 to 47 of the SM2 plain text XORed with its first 16 bytes; its
		// bytes 16 to 31 key the HMAC below.
		byte[] workKey = ArrayUtil.bytesXorbytes(ArrayUtil.SubArray(saltAndKey, 16, 32), ArrayUtil.SubArray(saltAndKey, 0, 16));
		byte[] mac = ArrayUtil.SubArray(msg, 12 + sm2Len, 32);
		byte[] body = SMS4.sm4_ecb_dec(ArrayUtil.SubArray(msg, 44 + sm2Len, msg.length - 44 - sm2Len), workKey);
		// The decrypted body starts with a 4-byte low-high length of the text, so any padding
		// after the text is ignored.
		byte[] plain = ArrayUtil.SubArray(body, 4, ArrayUtil.ByteLHToInt(body, 0));
		assertArrayEquals(text, plain);
		// The MAC is SM3 HMAC over the plain text.
		assertArrayEquals(mac, SMS3.merage_sm3_hmac(plain, ArrayUtil.SubArray(workKey, 16, 16)));
	}
}
