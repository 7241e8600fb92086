/*
 * Computes an SM3 digest or an HMAC-SM3 tag in one call each, creating a fresh digest or HMac
 * object per call so no state is shared between calls; a null data array fails with
 * NullPointerException on data.length.
 */
package com.zenvora.ccbft.es.sm3;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM3 hash and HMAC-SM3 (32 bytes each), by BouncyCastle.
 */
public class SMS3 {

	public static byte[] merage_sm3(byte[] data) {
		SM3Digest digest = new SM3Digest();
		digest.update(data, 0, data.length);
		byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		return out;
	}

	public static byte[] merage_sm3_hmac(byte[] data, byte[] key) {
		HMac hmac = new HMac(new SM3Digest());
		hmac.init(new KeyParameter(key));
		hmac.update(data, 0, data.length);
		byte[] out = new byte[hmac.getMacSize()];
		hmac.doFinal(out, 0);
		return out;
	}
}
