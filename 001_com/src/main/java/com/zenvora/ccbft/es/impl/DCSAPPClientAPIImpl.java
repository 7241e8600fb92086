/*
 * Derives, wraps and uses a 32-byte random work key for SM-family encryption. workkey_nego_cpa and
 * workkey_nego_and_data_encrypt_cpa create the key and return two Base64 blobs. One is a
 * PBE-wrapped key cipher; the other is an SM2-encrypted copy, optionally followed by an encrypted
 * payload. data_encrypt_cpa and data_decrypt_cpa take that key cipher plus the same pbe and
 * recover the key through _workKey_decrypt. They then encrypt or decrypt data under the key XORed
 * with a fresh per-message salt. Layouts written by the encrypt helpers must match the fixed
 * offsets read by the decrypt helpers.
 */
package com.zenvora.ccbft.es.impl;

import com.zenvora.ccbft.es.entity.DCSSecException;
import com.zenvora.ccbft.es.entity.RetCipherKey;
import com.zenvora.ccbft.es.entity.RetValue;
import com.zenvora.ccbft.es.sm2.SM2Crypto;
import com.zenvora.ccbft.es.sm3.SMS3;
import com.zenvora.ccbft.es.sm4.SMS4;
import com.zenvora.ccbft.es.utils.ArrayUtil;
import com.zenvora.ccbft.es.utils.Base64;
import com.zenvora.ccbft.es.utils.DCSSecsUtil;

import java.security.SecureRandom;
import java.util.Arrays;

public class DCSAPPClientAPIImpl {
	/**
	 * Used both as the truncated SM3 length of the pbe check value and as the key check value
	 * length, so the 8-byte offsets in _workKey_decrypt and _check_cipher_msg_head depend on it.
	 */
	private static int MAX_CHECK_VALUE_LEN = 8;//校验值的字节长度
	/**
	 * Written as the 2-byte header of the SM2 blob and of each data cipher; _check_cipher_msg_head
	 * skips these 2 bytes without comparing them.
	 */
	private static int API_VERSION = 0; //API接口版本号
	
	/**
	 * Only rejects an empty userId and returns true; it sets up no state used by the other
	 * methods.
	 */
	public static boolean init(byte []userId) throws DCSSecException {
    	DCSSecsUtil.checkByteParamIsEmpty("init", "userId", userId);
        return true;
    }
	
	/**
	 * Creates a new SecureRandom on every call; supplies the 32-byte work keys and the 16-byte
	 * salts.
	 */
	private static byte[] _genRandomData(int length) {
	    byte[] outData = new byte[length];
	    SecureRandom secureRandom = new SecureRandom();
	    secureRandom.nextBytes(outData);

	    return outData;
	}
	
	/**
	 * Returns the first min(length, 32) bytes of the 32-byte SM3 digest, e.g. length 8 gives
	 * digest bytes 0..7.
	 */
	private static byte[] _gen_data_checkValue(byte []inData,int length) {
	    byte[] tmpHash = SMS3.merage_sm3(inData);
	    int tmpLen = length;
	    if(tmpLen > 32) tmpLen = 32;
	    byte[] outData = new byte[tmpLen];
	    System.arraycopy(tmpHash, 0, outData, 0, tmpLen);
	    return outData;
	}

	/**
	 * Compares the check value with the digest prefix of the same length; a check value longer
	 * than 32 bytes makes System.arraycopy throw instead of returning false.
	 */
	private static boolean _check_data_checkValue(byte[] inData, byte[] inCheckValue) {
	    byte[] tmpHash = SMS3.merage_sm3(inData);
	    int length = inCheckValue.length;
	    byte[] tmpValue = new byte[length];
	    System.arraycopy(tmpHash, 0, tmpValue, 0, length);
	        
	    return Arrays.equals(tmpValue, inCheckValue);
	}

	/**
	 * Computes an SM4 MAC over 8 zero bytes, so the result depends only on the key; inKey must
	 * hold at least 32 bytes and length at most 16.
	 */
	private static byte[] _gen_wkKey_checkValue(byte[] inKey, int length) throws DCSSecException {
	    byte[] tmpPlain = new byte[8];
	    byte[] iv = new byte[16];
	    // The second half of the key, bytes 16..31, serves as the MAC IV.
	    System.arraycopy(inKey, 16, iv, 0, 16);
	    byte[] tmpMac = SMS4.sm4_mac(tmpPlain,iv, inKey);
	    
	    byte[] outData = new byte[length];
	    // Takes the tail of the first 16 MAC bytes: with length 8 that is bytes 8..15.
	    System.arraycopy(tmpMac, 16 - length, outData, 0, length);
	    
	    return outData;
	}

	/**
	 * Returns key = salt || (inKey XOR salt), which is later SM2-encrypted, and data = salt ||
	 * SM4-CBC cipher of (inKey XOR salt), which is later appended to the key cipher.
	 */
	private static RetValue _workKey_encrypt(byte[] inUserId, byte[] inPbe, byte[] inKey) throws DCSSecException {
	    // build encrypt key
		byte []tmpData = new byte[] {0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x0A};
	    // The wrapping key is SM3 over a 16-byte constant prefix followed by pbe; _workKey_decrypt
	    // must rebuild it the same way.
	    byte[] tmpValue = ArrayUtil.mergeByteArray(tmpData, inPbe);
	    byte[] encKey = _gen_data_checkValue(tmpValue,32);
	    
	    // workkey xor salt_data
	    byte[] saltData = _genRandomData(16);
	    byte[] tmpKey = ArrayUtil.bytesXorbytes(inKey, saltData);
	    byte[] workKey = ArrayUtil.mergeByteArray(saltData, tmpKey);
	    
	    // encrypt workkey
	    byte[] iv = new byte[16];
	    // CBC IV is the digest's bytes 16..31.
	    System.arraycopy(encKey, 16, iv, 0, 16);
	    byte[] tmpCipher = SMS4.sm4_cbc_enc(tmpKey, iv,encKey);
	    byte[] keyCipher = ArrayUtil.mergeByteArray(saltData, tmpCipher);
	    
	    return new RetValue(workKey, keyCipher);
	}

	/**
	 * Parses the Base64 key cipher as pbeCheck(8) || keyCheck(8) || salt(16) || CBC cipher. It
	 * rejects a wrong pbe before decrypting and rejects a wrong key result after decrypting. It
	 * returns key = recovered work key and data = keyCheck.
	 */
	private static RetValue _workKey_decrypt(byte[] inUserId, byte[] inPbe, byte[] inKey) throws DCSSecException {
	    // check pbe
		byte []tmpKey = Base64.b64_decode(inKey);
	    int offset = 0;
	    // The first 8 bytes must equal the SM3 prefix of pbe, so a wrong pbe fails here before any
	    // decryption.
	    byte[] tmpMac = ArrayUtil.SubArray(tmpKey,offset, MAX_CHECK_VALUE_LEN);
	    if(!_check_data_checkValue(inPbe, tmpMac)) {
	    	throw new DCSSecException("_workKey_decrypt check pbe not match error.");
	    }
	    offset += MAX_CHECK_VALUE_LEN;
	    
	    // get workkey checkValue
	    byte[] key_checkValue = ArrayUtil.SubArray(tmpKey,offset, MAX_CHECK_VALUE_LEN);
	    offset += MAX_CHECK_VALUE_LEN;
	    
	    // calc encrypt key
	    tmpKey = ArrayUtil.SubArray(tmpKey, offset, (tmpKey.length - offset));
	    byte[] tmpData = new byte[] {0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x0A};
	    byte[] tmpValue = ArrayUtil.mergeByteArray(tmpData, inPbe);
	    tmpValue = _gen_data_checkValue(tmpValue,32);
	    
	    // decrypt workkey
	    byte[] saltData = ArrayUtil.SubArray(tmpKey,0, 16);
	    // Undoing _workKey_encrypt: the CBC plaintext is (key XOR salt), so XOR with the same salt
	    // restores the key.
	    tmpKey = ArrayUtil.SubArray(tmpKey, 16, tmpKey.length - 16);
	    byte[] iv = ArrayUtil.SubArray(tmpValue,16, tmpValue.length - 16);
	    try {
		    tmpKey = SMS4.sm4_cbc_dec(tmpKey, iv, tmpValue);
		} catch (DCSSecException e) {
			e.printStackTrace();
		}
	    
	    // workkey xor salt_data
	    byte[] workKey = ArrayUtil.bytesXorbytes(tmpKey,saltData);

	    // check workkey checkValue
	    tmpData = _gen_wkKey_checkValue(workKey, MAX_CHECK_VALUE_LEN);
	    // Recomputing the MAC check value over the recovered key confirms that the unwrap produced
	    // the key created at negotiation.
	    if(!Arrays.equals(key_checkValue,tmpData)) {
	    	throw new DCSSecException("_workKey_decrypt check key checkValue not match error.");
	    }
	    
	    return new RetValue(workKey, key_checkValue);
	}

	/**
	 * The returned key cipher is the exact input later expected by data_encrypt_cpa and
	 * data_decrypt_cpa. The SM2 blob is version(2) || keyCheck(8) || C1C3C2 ciphertext of the
	 * salted key, all Base64-encoded.
	 */
	public static RetCipherKey workkey_nego_cpa(byte[] userId, byte[] pbe, byte[] pubkey) throws DCSSecException{
		DCSSecsUtil.checkByteParamIsEmpty_and_rangeLen("workkey_nego_cpa", "pbe", pbe, 4, 32);
	    DCSSecsUtil.checkByteParamIsEmpty_and_length("workkey_nego_cpa", "pubkey", pubkey, 88);
	    
	    // build workkey
	    byte[] tmpPubKey = Base64.b64_decode(pubkey);
	    byte[] workKey = _genRandomData(32);
	    byte[] tmpPbeCheck = _gen_data_checkValue(pbe,MAX_CHECK_VALUE_LEN);
	    byte[] tmpKeyCheck = _gen_wkKey_checkValue(workKey,MAX_CHECK_VALUE_LEN);
	    
	    // build key cipher
	    byte[] keySM2Cipher = ArrayUtil.short2ByteLH(API_VERSION);
	    // Starts the key cipher layout parsed by _workKey_decrypt: pbe check value, then key check
	    // value, then salt and CBC cipher.
	    byte[] keyCipher = ArrayUtil.mergeByteArray(tmpPbeCheck);
	    keyCipher = ArrayUtil.mergeByteArray(keyCipher,tmpKeyCheck);
	    keySM2Cipher = ArrayUtil.mergeByteArray(keySM2Cipher,tmpKeyCheck);
	    
	    // encrypt workkey
	    RetValue retKey = _workKey_encrypt(null, pbe, workKey);
	    keyCipher = ArrayUtil.mergeByteArray(keyCipher,retKey.getData());
	    keyCipher = Base64.b64_encode(keyCipher);
	    
	    // encrypt sm2data
	    byte []sm2Cipher = SM2Crypto.doSM2Encrypt_C1C3C2(tmpPubKey,retKey.getKey());
	    // In this variant the SM2 ciphertext is appended with no length prefix, so it runs to the
	    // end of the blob.
	    keySM2Cipher = ArrayUtil.mergeByteArray(keySM2Cipher,sm2Cipher);
	    keySM2Cipher = Base64.b64_encode(keySM2Cipher);
	    
	    return new RetCipherKey(keyCipher, keySM2Cipher);
	}

	/**
	 * Same key cipher as workkey_nego_cpa. The second blob is version || keyCheck || 2-byte SM2
	 * length || SM2 ciphertext || 32-byte HMAC || payload cipher.
	 */
	public static RetCipherKey workkey_nego_and_data_encrypt_cpa(byte[] userId, byte[] pbe, byte[] pubkey, byte[] plain) throws DCSSecException{
		DCSSecsUtil.checkByteParamIsEmpty_and_rangeLen("workkey_nego_and_data_encrypt_cpa", "pbe", pbe, 4, 32);
	    DCSSecsUtil.checkByteParamIsEmpty_and_length("workkey_nego_and_data_encrypt_cpa", "pubkey", pubkey, 88);
	    DCSSecsUtil.checkByteParamIsEmpty_and_minLen("workkey_nego_and_data_encrypt_cpa", "plain", plain, 1);
	    
	    // build workkey
	    byte[] tmpPubKey = Base64.b64_decode(pubkey);
	    byte[] workKey = _genRandomData(32);
	    byte[] tmpPbeCheck = _gen_data_checkValue(pbe,MAX_CHECK_VALUE_LEN);
	    byte[] tmpKeyCheck = _gen_wkKey_checkValue(workKey,MAX_CHECK_VALUE_LEN);
	    
	    // build key cipher
	    byte[] keySM2Cipher = ArrayUtil.short2ByteLH(API_VERSION);
	    byte[] keyCipher = ArrayUtil.mergeByteArray(tmpPbeCheck);
	    keyCipher = ArrayUtil.mergeByteArray(keyCipher,tmpKeyCheck);
	    keySM2Cipher = ArrayUtil.mergeByteArray(keySM2Cipher,tmpKeyCheck);
	    
	    // encrypt workkey
	    RetValue retKey = _workKey_encrypt(null, pbe, workKey);
	    keyCipher = ArrayUtil.mergeByteArray(keyCipher,retKey.getData());
	    keyCipher = Base64.b64_encode(keyCipher);
	    
	    // encrypt sm2data
	    byte []sm2Cipher = SM2Crypto.doSM2Encrypt_C1C3C2(tmpPubKey,retKey.getKey());
	    // The length prefix lets a reader find where the SM2 ciphertext ends and the HMAC begins.
	    byte []tmpData = ArrayUtil.short2ByteLH(sm2Cipher.length);
	    keySM2Cipher = ArrayUtil.mergeByteArray(keySM2Cipher,tmpData);
	    keySM2Cipher = ArrayUtil.mergeByteArray(keySM2Cipher,sm2Cipher);
	    
	    // calc mac 
	    byte[] macKey = ArrayUtil.SubArray(workKey,16, 16);
	    // HMAC-SM3 over the plain data, keyed with work key bytes 16..31.
	    tmpData = SMS3.merage_sm3_hmac(plain,macKey);
	    keySM2Cipher = ArrayUtil.mergeByteArray(keySM2Cipher,tmpData);
	    
	    // build plain_with_head
	    tmpData = ArrayUtil.Int2ByteLH(plain.length);
	    tmpData = ArrayUtil.mergeByteArray(tmpData,plain);
	    
	    // encrypt plain
	    tmpData = SMS4.sm4_ecb_enc(tmpData, workKey);
	    // The payload is length(4) || plain under SM4-ECB with the raw work key, without the
	    // per-message salt used by data_encrypt_cpa.
	    keySM2Cipher = ArrayUtil.mergeByteArray(keySM2Cipher,tmpData);
	    keySM2Cipher = Base64.b64_encode(keySM2Cipher);
	    
	    return new RetCipherKey(keyCipher, keySM2Cipher);
	}

	/**
	 * Builds the 26-byte head version(2) || keyCheck(8) || salt(16) and returns key = salt and
	 * data = head.
	 */
	private static RetValue _add_cipher_msg_head(byte[] key_checkValue) {
	    byte[] msgHead = ArrayUtil.short2ByteLH(API_VERSION);
	    msgHead = ArrayUtil.mergeByteArray(msgHead, key_checkValue);
	        
	    byte[] saltData = _genRandomData(16);
	    msgHead = ArrayUtil.mergeByteArray(msgHead,saltData);
	    
	    return new RetValue(saltData, msgHead);
	}

	/**
	 * Reads the head written by _add_cipher_msg_head and returns key = salt and data = everything
	 * after byte 26, i.e. HMAC(32) || ECB cipher.
	 */
	private static RetValue _check_cipher_msg_head(byte[] key_checkValue, byte[] msgHead) throws DCSSecException {
	    int offset = 2;
	    byte[] tmpMac = ArrayUtil.SubArray(msgHead, offset, MAX_CHECK_VALUE_LEN);
	    if(!Arrays.equals(key_checkValue, tmpMac)) {
	    	throw new DCSSecException("_check_cipher_msg_head check key checkValue not match error.");
	    }
	    offset += MAX_CHECK_VALUE_LEN;
	    
	    // get salt data
	    byte[] saltData = ArrayUtil.SubArray(msgHead,offset, 16);
	    offset += 16;
	    
	    // The remainder begins at offset 26 = 2 + 8 + 16.
	    byte[] cipher = ArrayUtil.SubArray(msgHead,offset, (msgHead.length - offset));
	    
	    return new RetValue(saltData, cipher);
	}
	
	/**
	 * Output layout is head(26) || HMAC(32) || SM4-ECB(length(4) || plain), Base64-encoded. A
	 * fresh salt per call gives a different data key each time.
	 */
	public static byte[] data_encrypt_cpa(byte[] userId, byte[] pbe, byte[] keyCipher, byte[] plain) throws DCSSecException{
		DCSSecsUtil.checkByteParamIsEmpty_and_rangeLen("data_encrypt_cpa", "pbe", pbe, 4, 32);
	    DCSSecsUtil.checkByteParamIsEmpty_and_length("data_encrypt_cpa", "keyCipher", keyCipher, 108);
	    DCSSecsUtil.checkByteParamIsEmpty_and_minLen("data_encrypt_cpa", "plain", plain, 1);
	    
	    // get workkey
	    RetValue retKey = _workKey_decrypt(null, pbe, keyCipher);
	    
	    // add msg head
	    RetValue retHead = _add_cipher_msg_head(retKey.getData());
	    
	    // calc encrypt key
	    byte[] tmpKey = ArrayUtil.bytesXorbytes(retKey.getKey(), retHead.getKey());
	    
	    // calc mac
	    byte[] macKey = ArrayUtil.SubArray(tmpKey,16, (tmpKey.length - 16));
	    // The MAC key is bytes 16..31 of (work key XOR salt).
	    byte[] macData = SMS3.merage_sm3_hmac(plain,macKey);
	    
	    // build plain_with_head
	    byte[] tmpPlain = ArrayUtil.Int2ByteLH(plain.length);
	    tmpPlain = ArrayUtil.mergeByteArray(tmpPlain, plain);
	    
	    // encrypt plain
	    byte[] tmpCipher = SMS4.sm4_ecb_enc(tmpPlain, tmpKey);
	    // data_decrypt_cpa splits this output at 26 and then at 32 more bytes.
	    byte[] outCipher = ArrayUtil.mergeByteArray(retHead.getData(), macData, tmpCipher);
	    byte[] dataCipher = Base64.b64_encode(outCipher);
	    
	    return dataCipher;
	}
	
	/**
	 * Reverses data_encrypt_cpa. The key check value in the head must match the key recovered from
	 * keyCipher. The decrypted length header must fit exactly, and the HMAC must match.
	 */
	public static byte[] data_decrypt_cpa(byte[] userId, byte[] pbe, byte[] keyCipher, byte[] cipher) throws DCSSecException{
		DCSSecsUtil.checkByteParamIsEmpty_and_rangeLen("data_decrypt_cpa", "pbe", pbe, 4, 32);
	    DCSSecsUtil.checkByteParamIsEmpty_and_length("data_decrypt_cpa", "keyCipher", keyCipher, 108);
	    DCSSecsUtil.checkByteParamIsEmpty_and_minLen("data_decrypt_cpa", "cipher", cipher, 100);

	    // get workkey
	    RetValue retKey = _workKey_decrypt(null, pbe, keyCipher);
	    
	    // The 100-character minimum is on the Base64 text, checked before decoding.
	    byte[] tmpCipher = Base64.b64_decode(cipher);
	    
	    // check msg head
	    RetValue retHead = _check_cipher_msg_head(retKey.getData(), tmpCipher);
	    
	    // calc encrypt key
	    byte[]  tmpKey = ArrayUtil.bytesXorbytes(retKey.getKey(), retHead.getKey());
	    
	    // calc mac
	    byte[] macKey = ArrayUtil.SubArray(tmpKey,16, (tmpKey.length - 16));
	    
	    // decrypt plain
	    byte[] tmpMac = ArrayUtil.SubArray(retHead.getData(),0, 32);
	    // Bytes after the 32-byte HMAC are the ECB ciphertext.
	    tmpCipher = ArrayUtil.SubArray(retHead.getData(),32, (retHead.getData().length - 32));
	    byte[] tmpPlain = SMS4.sm4_ecb_dec(tmpCipher,tmpKey);
	    
	    // The first 4 decrypted bytes carry the plain length; for a 5-byte plain the decrypted
	    // output must be exactly 9 bytes.
	    int length = ArrayUtil.ByteLHToInt(tmpPlain,0);
	    if((4 + length) != tmpPlain.length) {
	    	throw new DCSSecException("data_decrypt_cpa decrypt out data length["+length+"] != ["+(tmpPlain.length - 4)+"] error." );
	    }
	    
	    tmpPlain = ArrayUtil.SubArray(tmpPlain,4,length);
	    // The HMAC is recomputed over the recovered plain, so a mismatched salt, key or payload
	    // surfaces here as an exception.
	    byte[] newMac = SMS3.merage_sm3_hmac(tmpPlain,macKey);
	    if(!Arrays.equals(tmpMac, newMac)) {
	    	throw new DCSSecException("data_decrypt_cpa check data mac not match error." );
	    }
	    
	    return tmpPlain;
	}
}
