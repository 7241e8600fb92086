package garnono.provider;

/**
 * Extension of the Garnono JCE provider with additional SHA-256 algorithms.
 */
public class GarnonoExt extends Garnono {
  private static final long serialVersionUID = 4942772565399945680L;

  /**
   * Constructor to create an instance of the extended Garnono JCE provider.
   */
  public GarnonoExt() {
    // The base provider registers its entries first, so any entry put below with the same key
    // replaces it.
    super();

    // Signature
    put("Signature.SHA-256/RSA/PKCS#1", "garnono.provider.rsa.SHA256_RSA_PKCS1Signature");

    // MAC, registered as a message digest
    put("MessageDigest.HMAC-SHA-256", "garnono.provider.mac.HMAC_SHA256");
  }

}
