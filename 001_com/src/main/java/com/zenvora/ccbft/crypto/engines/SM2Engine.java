/*
 * A subclass that adds no behaviour, so this package's SM2 code can name its own engine type.
 */
package com.zenvora.ccbft.crypto.engines;

import org.bouncycastle.crypto.Digest;

/**
 * SM2 public-key encryption; the work is BouncyCastle's, Mode comes with it.
 */
public class SM2Engine extends org.bouncycastle.crypto.engines.SM2Engine
{
  public SM2Engine(Mode mode)
  {
    super(mode);
  }

  /**
   * digest sets the hash used inside encryption; the one-argument form keeps BouncyCastle's
   * default.
   */
  public SM2Engine(Digest digest, Mode mode)
  {
    super(digest, mode);
  }
}
