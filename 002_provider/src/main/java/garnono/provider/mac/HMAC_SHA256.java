/*
 * Adapts the JDK Mac to the MessageDigest engine contract. Every engine call forwards to one
 * HmacSHA256 Mac created in the constructor, and the key reaches that Mac only through setKey.
 */
package garnono.provider.mac;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA-256 offered as a MessageDigest; the work is the JDK's HmacSHA256. The MessageDigest API
 * has no key, so a caller casts the instance and calls {@link #setKey(byte[])} before the first update.
 */
public class HMAC_SHA256 extends MessageDigest {
  private final Mac mac;

  public HMAC_SHA256() throws NoSuchAlgorithmException {
    super("HMAC-SHA-256");
    mac = Mac.getInstance("HmacSHA256");
  }

  /**
   * Mac.init also discards any data fed in before it; until it runs, the Mac's update calls throw
   * IllegalStateException.
   */
  public void setKey(byte[] key) throws InvalidKeyException {
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
  }

  @Override
  protected int engineGetDigestLength() {
    return mac.getMacLength();
  }

  @Override
  protected void engineUpdate(byte input) {
    mac.update(input);
  }

  @Override
  protected void engineUpdate(byte[] input, int offset, int len) {
    mac.update(input, offset, len);
  }

  /**
   * doFinal leaves the Mac initialized with the same key, so the next digest needs no new setKey.
   */
  @Override
  protected byte[] engineDigest() {
    return mac.doFinal();
  }

  @Override
  protected void engineReset() {
    mac.reset();
  }
}
