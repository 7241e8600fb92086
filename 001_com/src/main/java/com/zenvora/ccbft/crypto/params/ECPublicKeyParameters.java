/*
 * Adds nothing to BouncyCastle's class: q is the public point on the curve that parameters
 * describes.
 */
package com.zenvora.ccbft.crypto.params;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECPoint;

/**
 * An SM2 public key: BouncyCastle's EC public key parameters.
 */
public class ECPublicKeyParameters extends org.bouncycastle.crypto.params.ECPublicKeyParameters
{
  public ECPublicKeyParameters(ECPoint q, ECDomainParameters parameters)
  {
    super(q, parameters);
  }
}
