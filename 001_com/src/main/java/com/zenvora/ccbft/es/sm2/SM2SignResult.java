/*
 * Keeps R and S as given and joins them into a fixed 64-byte R||S form on request.
 */
package com.zenvora.ccbft.es.sm2;

import java.math.BigInteger;

import org.bouncycastle.util.BigIntegers;

/**
 * An SM2 signature: R and S.
 */
public class SM2SignResult
{
  private final byte[] r;
  private final byte[] s;

  public SM2SignResult(byte[] r, byte[] s)
  {
    this.r = r;
    this.s = s;
  }

  /** R||S, 32 bytes each. */
  public byte[] mergeRS()
  {
    // Each part is read as unsigned and left-padded with zeros to 32 bytes, so a 31-byte R lands
    // at offset 1 after one zero; a value needing more than 32 bytes makes asUnsignedByteArray
    // throw.
    byte[] rs = new byte[64];
    System.arraycopy(BigIntegers.asUnsignedByteArray(32, new BigInteger(1, r)), 0, rs, 0, 32);
    System.arraycopy(BigIntegers.asUnsignedByteArray(32, new BigInteger(1, s)), 0, rs, 32, 32);
    return rs;
  }
}
