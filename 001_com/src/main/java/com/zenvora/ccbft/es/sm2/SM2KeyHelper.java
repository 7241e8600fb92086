/*
 * Turns raw big-endian byte arrays into SM2 key parameter objects on one sm2p256v1 domain, which
 * is built once when the class loads. Both builders read their bytes as unsigned, so a first byte
 * of 0x80 or more never gives a negative coordinate or scalar.
 */
package com.zenvora.ccbft.es.sm2;

import java.math.BigInteger;

import com.zenvora.ccbft.crypto.params.ECPrivateKeyParameters;
import com.zenvora.ccbft.crypto.params.ECPublicKeyParameters;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;

/**
 * Builds SM2 keys (curve sm2p256v1) from raw bytes.
 */
public class SM2KeyHelper
{
  /**
   * Every key built here uses this one domain, so keys from both builders share the same curve,
   * generator, order and cofactor.
   */
  static final ECDomainParameters DOMAIN;

  static
  {
    X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
    DOMAIN = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
  }

  public static ECPublicKeyParameters buildECPublicKeyParameters(byte[] x, byte[] y)
  {
    return new ECPublicKeyParameters(
        DOMAIN.getCurve().createPoint(new BigInteger(1, x), new BigInteger(1, y)), DOMAIN);
  }

  public static ECPrivateKeyParameters buildECPrivateKeyParameters(byte[] d)
  {
    return new ECPrivateKeyParameters(new BigInteger(1, d), DOMAIN);
  }
}
