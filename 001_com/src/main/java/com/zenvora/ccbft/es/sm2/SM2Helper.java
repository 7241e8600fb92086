/*
 * Static wrappers that build a fresh BouncyCastle engine or signer for each call, so no state is
 * kept between calls. sign splits the signature into r and s, and verifySign joins them again with
 * mergeRS before checking.
 */
package com.zenvora.ccbft.es.sm2;

import java.security.SecureRandom;

import com.zenvora.ccbft.crypto.engines.SM2Engine;
import com.zenvora.ccbft.crypto.params.ECPrivateKeyParameters;
import com.zenvora.ccbft.crypto.params.ECPublicKeyParameters;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.Arrays;

/**
 * SM2 encryption and signatures over BouncyCastle. The ciphertext starts with C1 as 0x04||X||Y.
 * A null ID signs with BouncyCastle's default user ID.
 */
public class SM2Helper
{
  public static byte[] encrypt(byte[] plain, ECPublicKeyParameters publicKey, SM2Engine.Mode mode) throws Exception
  {
    SM2Engine engine = new SM2Engine(mode);
    // Encryption is randomized: a new SecureRandom on each call gives a different ciphertext for
    // the same plain text.
    engine.init(true, new ParametersWithRandom(publicKey, new SecureRandom()));
    return engine.processBlock(plain, 0, plain.length);
  }

  public static byte[] decrypt(byte[] cipher, ECPrivateKeyParameters privateKey, SM2Engine.Mode mode) throws Exception
  {
    SM2Engine engine = new SM2Engine(mode);
    // Decryption needs only the private key. mode must match the mode used to encrypt, or decoding
    // fails with an exception.
    engine.init(false, privateKey);
    return engine.processBlock(cipher, 0, cipher.length);
  }

  public static SM2SignResult sign(byte[] plain, ECPrivateKeyParameters privateKey, byte[] id) throws Exception
  {
    // PlainDSAEncoding writes r and s back to back as fixed-length big-endian values, 64 bytes in
    // all for 32-byte values.
    SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
    CipherParameters params = new ParametersWithRandom(privateKey, new SecureRandom());
    // The same id must be passed to verifySign, because it enters the digest that is signed.
    signer.init(true, id == null ? params : new ParametersWithID(params, id));
    signer.update(plain, 0, plain.length);
    byte[] rs = signer.generateSignature();
    // Bytes 0 to 31 are r, and bytes 32 to 63 are s.
    return new SM2SignResult(Arrays.copyOfRange(rs, 0, 32), Arrays.copyOfRange(rs, 32, 64));
  }

  public static boolean verifySign(byte[] plain, SM2SignResult signResult, ECPublicKeyParameters publicKey, byte[] id) throws Exception
  {
    SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
    signer.init(false, id == null ? publicKey : new ParametersWithID(publicKey, id));
    signer.update(plain, 0, plain.length);
    return signer.verifySignature(signResult.mergeRS());
  }
}
