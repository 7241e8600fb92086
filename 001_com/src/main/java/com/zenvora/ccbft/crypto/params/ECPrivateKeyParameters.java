/*
 * Adds nothing to BouncyCastle's class: d is the private scalar, and parameters is the curve it
 * belongs to.
 */
package com.zenvora.ccbft.crypto.params;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.ECDomainParameters;

/**
 * An SM2 private key: BouncyCastle's EC private key parameters.
 */
public class ECPrivateKeyParameters extends org.bouncycastle.crypto.params.ECPrivateKeyParameters
{
  public ECPrivateKeyParameters(BigInteger d, ECDomainParameters parameters)
  {
    super(d, parameters);
  }
}
