/*
 * Holds the three key arrays by reference, with no copy and no length check, so the getter returns
 * the very array passed in and a caller's later change shows in the pair.
 */
package com.zenvora.ccbft.es.sm2;

/**
 * An SM2 key pair as raw bytes: public X, public Y (32 bytes each) and the private key d.
 */
public class SM2KeyPair
{
  private final byte[] publicKeyX;
  private final byte[] publicKeyY;
  private final byte[] privateKey;

  public SM2KeyPair(byte[] publicKeyX, byte[] publicKeyY, byte[] privateKey)
  {
    this.publicKeyX = publicKeyX;
    this.publicKeyY = publicKeyY;
    this.privateKey = privateKey;
  }

  public byte[] getPrivateKey()
  {
    return privateKey;
  }
}
