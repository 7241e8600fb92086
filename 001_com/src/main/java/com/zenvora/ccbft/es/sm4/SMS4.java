/*
 * Runs SM4 in ECB or CBC mode through one helper, crypt, which wraps the chosen mode in a padded
 * buffered cipher, and builds a CBC-MAC by chaining raw blocks itself. Every entry point passes
 * the key through sm4Key, so a null key or one under 16 bytes is refused before any cipher work.
 */
package com.zenvora.ccbft.es.sm4;

import com.zenvora.ccbft.es.entity.DCSSecException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * SM4 by BouncyCastle: ECB and CBC with PKCS#7 padding, and a CBC-MAC over zero-padded data.
 * The SM4 key is the first 16 bytes of the key given.
 */
public class SMS4 {
	private static final int BLOCK = 16;

	public static byte[] sm4_cbc_enc(byte[] data, byte[] iv, byte[] key) throws DCSSecException {
		return crypt(true, new CBCBlockCipher(new SM4Engine()), data, iv, key);
	}

	public static byte[] sm4_cbc_dec(byte[] data, byte[] iv, byte[] key) throws DCSSecException {
		return crypt(false, new CBCBlockCipher(new SM4Engine()), data, iv, key);
	}

	public static byte[] sm4_ecb_enc(byte[] data, byte[] key) throws DCSSecException {
		return crypt(true, new SM4Engine(), data, null, key);
	}

	public static byte[] sm4_ecb_dec(byte[] data, byte[] key) throws DCSSecException {
		return crypt(false, new SM4Engine(), data, null, key);
	}

	public static byte[] sm4_mac(byte[] data, byte[] iv, byte[] key) throws DCSSecException {
		// Rounds the length up to whole blocks and leaves the added bytes zero: 20 bytes become 32
		// with 12 zero bytes at the end, while 32 bytes stay 32 with no extra block.
		byte[] padded = new byte[(data.length + BLOCK - 1) / BLOCK * BLOCK];
		System.arraycopy(data, 0, padded, 0, data.length);
		CBCBlockCipher cipher = new CBCBlockCipher(new SM4Engine());
		cipher.init(true, new ParametersWithIV(sm4Key(key), iv, 0, BLOCK));
		byte[] mac = new byte[BLOCK];
		// Each processBlock call chains with the previous output inside the CBC cipher and
		// overwrites mac, so after the loop mac holds the last ciphertext block.
		for (int off = 0; off < padded.length; off += BLOCK) {
			cipher.processBlock(padded, off, mac, 0);
		}
		return mac;
	}

	private static KeyParameter sm4Key(byte[] key) throws DCSSecException {
		if (key == null || key.length < BLOCK) {
			throw new DCSSecException("sm4 key length error.");
		}
		return new KeyParameter(key, 0, BLOCK);
	}

	private static byte[] crypt(boolean encrypt, BlockCipher mode, byte[] data, byte[] iv, byte[] key) throws DCSSecException {
		BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(mode);
		// A null iv selects ECB; otherwise only the first 16 iv bytes are used. This init sits
		// outside the try, so its failures are not wrapped in DCSSecException.
		cipher.init(encrypt, iv == null ? sm4Key(key) : new ParametersWithIV(sm4Key(key), iv, 0, BLOCK));
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		try {
			int len = cipher.processBytes(data, 0, data.length, out, 0);
			len += cipher.doFinal(out, len);
			// getOutputSize is only an upper bound; on decryption, removing the padding makes len
			// smaller, for example 48 ciphertext bytes giving a 43-byte message, so the result is
			// trimmed to len.
			byte[] ret = new byte[len];
			System.arraycopy(out, 0, ret, 0, len);
			return ret;
		} catch (Exception e) {
			throw new DCSSecException("sm4 " + (encrypt ? "encrypt" : "decrypt") + " error, errorInfo:" + e.getMessage());
		}
	}
}
