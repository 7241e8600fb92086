/*
 * Registers the GarnonoExt JCE provider and signs the first argument's UTF-8 bytes with that
 * provider's SHA-256/RSA/PKCS#1 under a fresh 2048-bit RSA key pair. It then checks the signature
 * with the JDK's SHA256withRSA and prints an HMAC-SHA-256 keyed with the second argument's bytes.
 * Asking for "Garnono" by name pins the signature and the HMAC to that provider, while the key
 * pair and the verifier come from whichever installed provider getInstance finds first.
 */
package examples;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.Signature;

import garnono.provider.GarnonoExt;
import garnono.provider.mac.HMAC_SHA256;

import org.bouncycastle.util.encoders.Hex;

/**
 * The JCE provider: ProviderExample TEXT HMAC_KEY.
 * Signs TEXT with Garnono's SHA-256/RSA/PKCS#1, verifies it with the JDK, prints Garnono's HMAC-SHA-256 of TEXT.
 */
public class ProviderExample {

	public static void main(String[] args) throws Exception {
		byte[] text = args[0].getBytes(StandardCharsets.UTF_8);
		Security.addProvider(new GarnonoExt());

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		Signature signer = Signature.getInstance("SHA-256/RSA/PKCS#1", "Garnono");
		signer.initSign(pair.getPrivate());
		signer.update(text);
		byte[] signature = signer.sign();
		System.out.println("signature (" + signer.getProvider().getName() + "): " + Hex.toHexString(signature));

		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(pair.getPublic());
		verifier.update(text);
		System.out.println("verified by the JDK's SHA256withRSA: " + verifier.verify(signature));

		// The HMAC is obtained as a MessageDigest and cast to HMAC_SHA256 so its key can be set;
		// digest(text) then updates with the text and finishes in one call.
		MessageDigest hmac = MessageDigest.getInstance("HMAC-SHA-256", "Garnono");
		((HMAC_SHA256) hmac).setKey(args[1].getBytes(StandardCharsets.UTF_8));
		System.out.println("HMAC-SHA-256: " + Hex.toHexString(hmac.digest(text)));
	}
}
