/*
 * Exposes SM2 encryption, decryption, signing and verification over raw byte arrays. Each method
 * first checks argument lengths through DCSSecsUtil. It then builds key parameters with
 * SM2KeyHelper, from a 64-byte X||Y public key or a 32-byte private key, calls SM2Helper, and
 * rewraps any exception as DCSSecException carrying the original message. Ciphertexts cross this
 * API without a leading byte: encryption drops the first byte of the helper's output, and
 * decryption prepends 0x04 before calling the helper. Signatures are 64 bytes, R followed by S.
 */
package com.zenvora.ccbft.es.sm2;

import com.zenvora.ccbft.crypto.engines.SM2Engine;
import com.zenvora.ccbft.crypto.params.ECPrivateKeyParameters;
import com.zenvora.ccbft.crypto.params.ECPublicKeyParameters;
import com.zenvora.ccbft.es.entity.DCSSecException;
import com.zenvora.ccbft.es.utils.ArrayUtil;
import com.zenvora.ccbft.es.utils.DCSSecsUtil;

public class SM2Crypto
{
  /**
   *	SM2加密,C1C3C2模式，输入必须是公钥密钥，不带04
   */
  public static byte[]  doSM2Encrypt_C1C3C2(byte[] publicKey, byte[] plain) throws DCSSecException
  {
    // The public key must be exactly 64 bytes, the 32-byte X and the 32-byte Y with no prefix
    // byte, and plain must hold at least one byte.
    DCSSecsUtil.checkByteParamIsEmpty_and_length("doSM2Encrypt_C1C3C2", "publicKey", publicKey, 64);
    DCSSecsUtil.checkByteParamIsEmpty_and_minLen("doSM2Encrypt_C1C3C2", "plain", plain, 1);

    byte[] publicKeyX = ArrayUtil.SubArray(publicKey, 0, 32);
    byte[] publicKeyY = ArrayUtil.SubArray(publicKey, 32, 32);

    ECPublicKeyParameters ecPublicKeyParameters = SM2KeyHelper.buildECPublicKeyParameters(publicKeyX, publicKeyY);

    //C1C3C2  C1（65 bytes） C3（32 bytes） C2（cl length）
    byte[] encryptRet132 = null;
    try
    {
      encryptRet132 = SM2Helper.encrypt(plain, ecPublicKeyParameters, SM2Engine.Mode.C1C3C2);
    }
    catch(Exception e)
    {
      throw new DCSSecException("doSM2Encrypt_C1C3C2 error, errorInfo:"+e.getMessage());
    }

    // Keeps everything after byte 0 of the helper output. By the layout comment above, a 32-byte
    // plain gives 65+32+32=129 bytes, which is returned as 128.
    byte[] encryptRet = ArrayUtil.SubArray(encryptRet132, 1, encryptRet132.length-1);

    return encryptRet;
  }

  /**
   *	SM2解密,C1C3C2模式，输入必须是私钥，不带04
   */
  public static byte[]  doSM2Decrypt_C1C3C2(byte[] privateKey, byte[] cipher) throws DCSSecException
  {
    // The private key must be exactly 32 bytes. The cipher minimum of 32+64+1=97 bytes covers a
    // 64-byte C1 without its prefix, a 32-byte C3 and at least one byte of C2.
    DCSSecsUtil.checkByteParamIsEmpty_and_length("doSM2Decrypt_C1C3C2", "privateKey", privateKey, 32);
    DCSSecsUtil.checkByteParamIsEmpty_and_minLen("doSM2Decrypt_C1C3C2", "cipher", cipher, 32+64+1);

    SM2KeyPair sm2KeyPair =  new SM2KeyPair(null, null, privateKey);
    ECPrivateKeyParameters ecPrivateKeyParameters = SM2KeyHelper.buildECPrivateKeyParameters(sm2KeyPair.getPrivateKey());

    // Copies the cipher one position right behind a 0x04 byte, so a 97-byte cipher becomes a
    // 98-byte buffer; this mirrors the first-byte trim done in doSM2Encrypt_C1C3C2.
    byte[] tmpCipher = new byte[cipher.length+1];
    tmpCipher[0] = 0x04;
    System.arraycopy(cipher, 0, tmpCipher, 1, cipher.length);

    byte[] decryptRet = null;
    try
    {
      decryptRet = SM2Helper.decrypt(tmpCipher, ecPrivateKeyParameters, SM2Engine.Mode.C1C3C2);
    }
    catch(Exception e)
    {
      throw new DCSSecException("doSM2Decrypt_C1C3C2 error, errorInfo:"+e.getMessage());
    }

    return decryptRet;
  }

  /**
   *	SM2签名
   */
  public static byte[]  doSM2Sign(byte[] privateKey, byte[] plain) throws DCSSecException
  {
    DCSSecsUtil.checkByteParamIsEmpty_and_length("doSM2Sign", "privateKey", privateKey, 32);
    DCSSecsUtil.checkByteParamIsEmpty_and_minLen("doSM2Sign", "plain", plain, 1);

    SM2KeyPair sm2KeyPair =  new SM2KeyPair(null, null, privateKey);
    ECPrivateKeyParameters ecPrivateKeyParameters = SM2KeyHelper.buildECPrivateKeyParameters(sm2KeyPair.getPrivateKey());

    // A fixed 16-byte ID goes into the signature. doSM2SignVerify passes the same bytes, so these
    // two methods pair with each other.
    byte[]      ID = "1234567812345678".getBytes();

    SM2SignResult  signResult = null;

    try
    {
      signResult = SM2Helper.sign(plain, ecPrivateKeyParameters, ID);
    }
    catch(Exception e)
    {
      throw new DCSSecException("doSM2Sign error, errorInfo:"+e.getMessage());
    }

    // mergeRS produces the value returned to the caller; doSM2SignVerify expects it as 64 bytes, R
    // then S.
    byte[] signValue = signResult.mergeRS();

    return signValue;
  }

  /**
   *	SM2验签
   */
  public static boolean  doSM2SignVerify(byte[] publicKey, byte[] plain, byte[] signValue) throws DCSSecException
  {
    DCSSecsUtil.checkByteParamIsEmpty_and_length("doSM2SignVerify", "publicKey", publicKey, 64);
    DCSSecsUtil.checkByteParamIsEmpty_and_minLen("doSM2SignVerify", "plain", plain, 1);
    // signValue must be exactly 64 bytes: bytes 0..31 are taken as R and bytes 32..63 as S below.
    DCSSecsUtil.checkByteParamIsEmpty_and_length("doSM2SignVerify", "signValue", signValue, 64);

    byte[] publicKeyX = ArrayUtil.SubArray(publicKey, 0, 32);
    byte[] publicKeyY = ArrayUtil.SubArray(publicKey, 32, 32);

    ECPublicKeyParameters ecPublicKeyParameters = SM2KeyHelper.buildECPublicKeyParameters(publicKeyX, publicKeyY);

    byte[]      ID = "1234567812345678".getBytes();

    byte[] R = ArrayUtil.SubArray(signValue, 0, 32);
    byte[] S = ArrayUtil.SubArray(signValue, 32, 32);

    SM2SignResult  signResult = new SM2SignResult(R, S);
    boolean verifyRet = false;

    try
    {
      // The boolean from SM2Helper is returned unchanged; only exceptions it throws become
      // DCSSecException.
      verifyRet = SM2Helper.verifySign(plain, signResult, ecPublicKeyParameters, ID);
    }
    catch(Exception e)
    {
      throw new DCSSecException("doSM2SignVerify error, errorInfo:"+e.getMessage());
    }

    return verifyRet;
  }

  /**
   *	SM2签名,不抽取id
   */
  public static byte[]  doSM2Sign_noID(byte[] privateKey, byte[] plain) throws DCSSecException
  {
    DCSSecsUtil.checkByteParamIsEmpty_and_length("doSM2Sign_noID", "privateKey", privateKey, 32);
    DCSSecsUtil.checkByteParamIsEmpty_and_minLen("doSM2Sign_noID", "plain", plain, 1);

    SM2KeyPair sm2KeyPair =  new SM2KeyPair(null, null, privateKey);
    ECPrivateKeyParameters ecPrivateKeyParameters = SM2KeyHelper.buildECPrivateKeyParameters(sm2KeyPair.getPrivateKey());

    SM2SignResult  signResult = null;

    try
    {
      // Passes null where doSM2Sign passes the fixed ID, so this method pairs with
      // doSM2SignVerify_noID, which also passes null.
      signResult = SM2Helper.sign(plain, ecPrivateKeyParameters, null);
    }
    catch(Exception e)
    {
      throw new DCSSecException("doSM2Sign_noID error, errorInfo:"+e.getMessage());
    }

    byte[] signValue = signResult.mergeRS();

    return signValue;
  }

  /**
   *	SM2验签,不抽取id
   */
  public static boolean  doSM2SignVerify_noID(byte[] publicKey, byte[] plain, byte[] signValue) throws DCSSecException
  {
    DCSSecsUtil.checkByteParamIsEmpty_and_length("doSM2SignVerify_noID", "publicKey", publicKey, 64);
    DCSSecsUtil.checkByteParamIsEmpty_and_minLen("doSM2SignVerify_noID", "plain", plain, 1);
    DCSSecsUtil.checkByteParamIsEmpty_and_length("doSM2SignVerify_noID", "signValue", signValue, 64);

    byte[] publicKeyX = ArrayUtil.SubArray(publicKey, 0, 32);
    byte[] publicKeyY = ArrayUtil.SubArray(publicKey, 32, 32);

    ECPublicKeyParameters ecPublicKeyParameters = SM2KeyHelper.buildECPublicKeyParameters(publicKeyX, publicKeyY);

    byte[] R = ArrayUtil.SubArray(signValue, 0, 32);
    byte[] S = ArrayUtil.SubArray(signValue, 32, 32);

    SM2SignResult  signResult = new SM2SignResult(R, S);
    boolean verifyRet = false;

    try
    {
      // Uses null as the ID, matching doSM2Sign_noID.
      verifyRet = SM2Helper.verifySign(plain, signResult, ecPublicKeyParameters, null);
    }
    catch(Exception e)
    {
      throw new DCSSecException("doSM2SignVerify_noID error, errorInfo:"+e.getMessage());
    }

    return verifyRet;
  }

  /**
   * Runs a fixed key pair through an encrypt/decrypt round trip and a sign/verify pair. It prints
   * the hex cipher, the recovered text, the signature and the verification result.
   */
  public static void main(String[] args)
  {
    byte[] d	= DCSSecsUtil.hexToByteArray("531a4fdbb01a46b322b9baceb7eff9397fc7ec5ede596c535b1742d5e7fcb603");

    byte[] pubKey = DCSSecsUtil.hexToByteArray("bf730d384c4b7f9fd522f4b467fdd73f52caca0079a8c5b8977ffc48dc28354a8975eab405b91e4c962b2c5851f1bcebce67ca03794dc6c4bf8262e594283972");

    byte[]	plain 	= "1234567809ABCDEF1234567809ABCDEF".getBytes();

    byte[]	cipher = null;
    try {
      cipher = doSM2Encrypt_C1C3C2(pubKey, plain);
    }
    catch(DCSSecException e) {
      e.printStackTrace();
    }

    DCSSecsUtil.printBytesToHexStr("SM2 encrypt C1C3C2 mode result:", cipher);

    byte[]	tmpPlain = null;
    try {
      tmpPlain = doSM2Decrypt_C1C3C2(d, cipher);
    }
    catch(DCSSecException e) {
      e.printStackTrace();
    }
    System.out.println(new  String(tmpPlain));

    byte[] signValue = null;
    try {
      signValue = doSM2Sign(d, plain);
    }
    catch(DCSSecException e) {
      e.printStackTrace();
    }
    DCSSecsUtil.printBytesToHexStr("SM2 signValue:", signValue);

    boolean result = false;
    try {
      result = doSM2SignVerify(pubKey, plain, signValue);
    }
    catch(DCSSecException e) {
      e.printStackTrace();
    }
    System.out.println("signVerify: " + result);
  }
}
