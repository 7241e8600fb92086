/*
 * Plays the server side of the DCS client protocol in-process, making the SM2 key pair itself so
 * it can later unwrap what the client API produced. The public key goes to the API as Base64 of
 * the raw 64-byte X||Y point. The key cipher from the first negotiation (nego) is reused by the
 * later data encrypt and decrypt calls, so those calls depend on that step. Fewer than three
 * arguments end in ArrayIndexOutOfBoundsException.
 */
package examples;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import com.zenvora.ccbft.es.DCSAPPClientAPI;
import com.zenvora.ccbft.es.entity.DCSSecException;
import com.zenvora.ccbft.es.entity.RetCipherKey;
import com.zenvora.ccbft.es.sm2.SM2Crypto;
import com.zenvora.ccbft.es.utils.Base64;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

/**
 * The DCS client protocol: DcsExample USER_ID PBE TEXT.
 * Makes an SM2 key pair (the server's), negotiates work keys, encrypts TEXT and decrypts it again,
 * then tries the decryption with a wrong PBE.
 */
public class DcsExample {

	public static void main(String[] args) throws Exception {
		byte[] userId = args[0].getBytes(StandardCharsets.UTF_8);
		byte[] pbe = args[1].getBytes(StandardCharsets.UTF_8);
		byte[] text = args[2].getBytes(StandardCharsets.UTF_8);

		X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
		// d is drawn from 1 to n-1, the valid private-key range for the curve order n.
		BigInteger d = BigIntegers.createRandomInRange(BigInteger.ONE, sm2.getN().subtract(BigInteger.ONE), new SecureRandom());
		// normalize gives affine coordinates, which getAffineXCoord and getAffineYCoord require.
		ECPoint q = sm2.getG().multiply(d).normalize();
		byte[] pub = new byte[64];
		// Each coordinate is written as exactly 32 unsigned bytes, left-padded with zeros. X
		// therefore fills bytes 0-31 and Y bytes 32-63, even when a coordinate has leading zero
		// bytes.
		System.arraycopy(BigIntegers.asUnsignedByteArray(32, q.getAffineXCoord().toBigInteger()), 0, pub, 0, 32);
		System.arraycopy(BigIntegers.asUnsignedByteArray(32, q.getAffineYCoord().toBigInteger()), 0, pub, 32, 32);
		byte[] pubB64 = Base64.b64_encode(pub);
		System.out.println("sm2 public key: " + new String(pubB64));

		System.out.println("init: " + DCSAPPClientAPI.init(userId));
		RetCipherKey nego = DCSAPPClientAPI.workkey_nego_cpa(userId, pbe, pubB64);
		System.out.println("workkey_nego_cpa keyCipher: " + new String(nego.getKeyCipher()));
		System.out.println("workkey_nego_cpa keySM2Cipher: " + new String(nego.getKeySM2Cipher()));

		RetCipherKey negoData = DCSAPPClientAPI.workkey_nego_and_data_encrypt_cpa(userId, pbe, pubB64, text);
		System.out.println("workkey_nego_and_data_encrypt_cpa keyCipher: " + new String(negoData.getKeyCipher()));
		System.out.println("workkey_nego_and_data_encrypt_cpa keySM2Cipher: " + new String(negoData.getKeySM2Cipher()));
		byte[] sm2Part = Base64.b64_decode(nego.getKeySM2Cipher());
		// The Base64-decoded SM2 cipher is decrypted from byte 10 onward, with d as a 32-byte
		// big-endian value; the printed hex is the work key as the key owner recovers it.
		byte[] sm2Plain = SM2Crypto.doSM2Decrypt_C1C3C2(BigIntegers.asUnsignedByteArray(32, d),
				java.util.Arrays.copyOfRange(sm2Part, 10, sm2Part.length));
		System.out.println("server SM2 unwrap of the work key: " + Hex.toHexString(sm2Plain));

		byte[] cipher = DCSAPPClientAPI.data_encrypt_cpa(userId, pbe, nego.getKeyCipher(), text);
		System.out.println("data_encrypt_cpa: " + new String(cipher));
		byte[] plain = DCSAPPClientAPI.data_decrypt_cpa(userId, pbe, nego.getKeyCipher(), cipher);
		System.out.println("data_decrypt_cpa: " + new String(plain, StandardCharsets.UTF_8));
		try {
			// The PBE with "x" appended differs from the one used for negotiation. A
			// DCSSecException prints its message, and a normal return prints "accepted".
			DCSAPPClientAPI.data_decrypt_cpa(userId, (args[1] + "x").getBytes(StandardCharsets.UTF_8), nego.getKeyCipher(), cipher);
			System.out.println("data_decrypt_cpa with a wrong PBE: accepted");
		} catch (DCSSecException e) {
			System.out.println("data_decrypt_cpa with a wrong PBE: " + e.getMessage());
		}
	}
}
