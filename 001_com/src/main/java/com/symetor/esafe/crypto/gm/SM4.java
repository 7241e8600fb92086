/*
 * The setkey methods store the key and direction in an SM4Context. Each crypt call then builds a
 * fresh BouncyCastle cipher from that context, so no cipher state carries over between calls. Call
 * a setkey method first, because ctx.key starts out null.
 */
package com.symetor.esafe.crypto.gm;

import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * SM4 ECB/CBC over BouncyCastle's SM4Engine; the key and direction are kept in the SM4Context.
 */
public class SM4 {
	public void sm4_setkey_enc(SM4Context ctx, byte[] key) {
		ctx.mode = 1;
		// The key is cloned, so later edits to the caller's array leave the context unchanged.
		ctx.key = key.clone();
	}

	public void sm4_setkey_dec(SM4Context ctx, byte[] key) {
		ctx.mode = 0;
		ctx.key = key.clone();
	}

	public byte[] sm4_crypt_ecb(SM4Context ctx, byte[] input) throws InvalidCipherTextException {
		return crypt(ctx, new SM4Engine(), new KeyParameter(ctx.key), input);
	}

	public byte[] sm4_crypt_cbc(SM4Context ctx, byte[] iv, byte[] input) throws InvalidCipherTextException {
		// The IV must be 16 bytes, the SM4 block size.
		return crypt(ctx, new CBCBlockCipher(new SM4Engine()), new ParametersWithIV(new KeyParameter(ctx.key), iv), input);
	}

	private static byte[] crypt(SM4Context ctx, BlockCipher engine, CipherParameters params, byte[] input)
			throws InvalidCipherTextException {
		// Without padding, the input must be a multiple of 16 bytes or doFinal throws.
		BufferedBlockCipher cipher = ctx.isPadding ? new PaddedBufferedBlockCipher(engine, new PKCS7Padding())
				: new BufferedBlockCipher(engine);
		cipher.init(ctx.mode == 1, params);
		byte[] out = new byte[cipher.getOutputSize(input.length)];
		int len = cipher.processBytes(input, 0, input.length, out, 0);
		len += cipher.doFinal(out, len);
		// When decrypting with padding, getOutputSize can be larger than the real result, so the
		// copy trims to the actual length; for example, the 32 cipher bytes of a 20-byte plaintext
		// come back as 20 bytes.
		return Arrays.copyOf(out, len);
	}
}
