/*
 * Sets up the provider's identity only: the name "Garnono", version 1.0 and a description, passed
 * to the java.security.Provider constructor.
 */
package garnono.provider;

import java.security.Provider;

/**
 * The Garnono JCE provider. Its own entries are put here, before those of any extension.
 */
public class Garnono extends Provider {
  private static final long serialVersionUID = 1L;

  public Garnono() {
    super("Garnono", "1.0", "Garnono JCE provider");
  }

}
