/*
 * Registers GarnonoExt and checks two of its services by requesting them under the provider name
 * "Garnono". The first is an RSA signature made through the alias SHA-256/RSA/PKCS#1 and checked
 * by the JDK's own SHA256withRSA. The second is HMAC-SHA-256 reached through the MessageDigest
 * API.
 */
package garnono.provider;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;

import garnono.provider.mac.HMAC_SHA256;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GarnonoExtTest {
	private static final byte[] TEXT = "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.UTF_8);

	@BeforeAll
	static void register() {
		// addProvider appends at the lowest preference, so each lookup names the provider
		// explicitly instead of relying on order.
		Security.addProvider(new GarnonoExt());
	}

	@Test
	void signsForTheJdkVerifier() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		Signature signer = Signature.getInstance("SHA-256/RSA/PKCS#1", "Garnono");
		signer.initSign(pair.getPrivate());
		signer.update(TEXT);
		byte[] signature = signer.sign();
		// This lookup names no provider, so a passing verify shows the signature bytes match the
		// JDK's PKCS#1 v1.5 format.
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(pair.getPublic());
		verifier.update(TEXT);
		assertTrue(verifier.verify(signature));
	}

	@Test
	void hmacAsMessageDigest() throws Exception {
		// The cast to HMAC_SHA256 is the only way the key arrives, because MessageDigest has no
		// key. digest(TEXT) then updates and finishes in one call, and the result is compared as
		// lowercase hex.
		MessageDigest hmac = MessageDigest.getInstance("HMAC-SHA-256", "Garnono");
		((HMAC_SHA256) hmac).setKey("key".getBytes());
		StringBuilder hex = new StringBuilder();
		for (byte b : hmac.digest(TEXT)) {
			hex.append(String.format("%02x", b));
		}
		assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8", hex.toString());
	}
}
