/*
 * Generates SM2 key pairs with BouncyCastle on the sm2p256v1 curve and sends encryption and
 * decryption through SM2Crypto. Utils converts keys and ciphertext between bytes and hex. Keys
 * from generateKeyPairByJava come out in the forms that encrypt and decrypt take once the hex is
 * decoded.
 */
package com.symetor.esafe.crypto.gm;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.BigIntegers;

import com.symetor.esafe.crypto.util.Utils;
import com.zenvora.ccbft.es.sm2.SM2Crypto;

/**
 * SM2 (curve sm2p256v1) with hex text: private key 32 bytes, public key 04||X||Y, cipher C1C3C2
 * in com.zenvora's layout (C1 without 04), which does the encryption.
 */
public class SM2Util {
	/**
	 * 生成密钥对：privateKey、publicKey 两项，均为十六进制文本
	 */
	public static Map<String, String> generateKeyPairByJava() {
		X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
		ECKeyPairGenerator generator = new ECKeyPairGenerator();
		generator.init(new ECKeyGenerationParameters(
				new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH()), new SecureRandom()));
		AsymmetricCipherKeyPair pair = generator.generateKeyPair();
		Map<String, String> keyMap = new HashMap<>();
		// The private scalar is left-padded to 32 bytes, so its hex is always 64 characters, even
		// when D has leading zero bytes.
		keyMap.put("privateKey",
				Utils.bytes2Hex(BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) pair.getPrivate()).getD())));
		// Uses the uncompressed point encoding: 65 bytes starting with 0x04, which is 130 hex
		// characters.
		keyMap.put("publicKey", Utils.bytes2Hex(((ECPublicKeyParameters) pair.getPublic()).getQ().getEncoded(false)));
		return keyMap;
	}

	/**
	 * 公钥加密，publicKey 为 04||X||Y（65字节），返回密文十六进制
	 */
	public static String encrypt(byte[] publicKey, byte[] data) throws Exception {
		byte[] xy = new byte[64];
		// Takes the last 64 bytes, so both a 65-byte 04||X||Y key and a bare 64-byte X||Y work. A
		// key shorter than 64 bytes throws IndexOutOfBoundsException.
		System.arraycopy(publicKey, publicKey.length - 64, xy, 0, 64);
		return Utils.bytes2Hex(SM2Crypto.doSM2Encrypt_C1C3C2(xy, data));
	}

	/**
	 * 私钥解密，参数均为十六进制文本
	 */
	public static byte[] decrypt(String privateKey, String cipher) throws Exception {
		// Hex that has an odd length or contains non-hex characters throws DecoderException.
		return SM2Crypto.doSM2Decrypt_C1C3C2(Utils.hex2Byte(privateKey), Utils.hex2Byte(cipher));
	}
}
