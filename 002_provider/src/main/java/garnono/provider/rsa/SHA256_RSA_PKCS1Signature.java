/*
 * Implements SignatureSpi by forwarding each engine call to a single JDK SHA256withRSA Signature
 * fetched at construction; beyond that object the class keeps no state. Whether signing or
 * verifying works depends on the last initSign or initVerify call made on the delegate.
 */
package garnono.provider.rsa;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

/**
 * SHA-256 with RSA PKCS#1 v1.5 signatures; the work is the JDK's SHA256withRSA.
 */
public class SHA256_RSA_PKCS1Signature extends SignatureSpi {
  /**
   * Obtained by algorithm name alone, so the JDK picks the most preferred installed provider for
   * SHA256withRSA.
   */
  private final Signature signature;

  public SHA256_RSA_PKCS1Signature() throws NoSuchAlgorithmException {
    signature = Signature.getInstance("SHA256withRSA");
  }

  @Override
  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    signature.initVerify(publicKey);
  }

  @Override
  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
    signature.initSign(privateKey);
  }

  @Override
  protected void engineUpdate(byte b) throws SignatureException {
    signature.update(b);
  }

  @Override
  protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
    signature.update(b, off, len);
  }

  @Override
  protected byte[] engineSign() throws SignatureException {
    // Signature.sign returns the delegate to its state just after initSign, so the same key can
    // sign again without a new init.
    return signature.sign();
  }

  @Override
  protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
    return signature.verify(sigBytes);
  }

  @Override
  @Deprecated
  protected void engineSetParameter(String param, Object value) {
    // The deprecated parameter methods accept nothing: both setting and getting throw
    // UnsupportedOperationException.
    throw new UnsupportedOperationException("no parameters");
  }

  @Override
  @Deprecated
  protected Object engineGetParameter(String param) {
    throw new UnsupportedOperationException("no parameters");
  }
}
