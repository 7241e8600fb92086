/*
 * Tests SecurityUtil's SM4 envelope and its AES file blocks. sm2PublicKey makes a random point on
 * the SM2 curve and returns it as Base64 of 64 bytes, X then Y; the key negotiation call needs
 * that to produce a key cipher. The key cipher plus the PBE password then drive encryptDataBySte
 * and decryptDataBySte. The AES test writes files of 0, 1024 and 2500 random bytes and checks both
 * the cipher length and the round trip.
 */
package com.symetor.publicservice.outbound.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zenvora.ccbft.es.entity.DCSSecException;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Random;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecurityUtilTest {

    /**
     * The same PBE password must be given to both encryption and decryption; "87654321" below
     * shows that a different one is refused.
     */
    private static final String PBE = "12345678";
    private static final String AES_KEY = "MDLvPcS7Lhv6ZTFgE7GzHw==";

    @TempDir
    File dir;

    private static String sm2PublicKey() {
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        // A random 255-bit value plus one is never zero, so q is never the point at infinity.
        ECPoint q = x9.getG().multiply(new BigInteger(255, new SecureRandom()).add(BigInteger.ONE)).normalize();
        byte[] xy = new byte[64];
        // Each coordinate is a 32-byte field element, copied without any prefix byte.
        byte[] x = q.getAffineXCoord().getEncoded();
        byte[] y = q.getAffineYCoord().getEncoded();
        System.arraycopy(x, 0, xy, 0, 32);
        System.arraycopy(y, 0, xy, 32, 32);
        return Base64.getEncoder().encodeToString(xy);
    }

    /** Job 7: the SM4 envelope of a negotiated key cipher opens to the text; a changed byte is refused. */
    @Test
    void sm4EnvelopeRoundTripAndTamperCheck() throws Exception {
        // Only the key cipher from the negotiation is kept; the encrypted "{}" data is not used.
        String keyCipher = new String(SecurityUtil.workkey_nego_and_data_encrypt_cpa("default", PBE, sm2PublicKey(), "{}").getKeyCipher());
        String text = "{\"name\":\"round trip\",\"n\":42}";

        // The first argument may be null or empty: the text is encrypted with null here and
        // decrypted with "".
        String cipher = SecurityUtil.encryptDataBySte(null, PBE, keyCipher, text);
        assertEquals(text, SecurityUtil.decryptDataBySte("", PBE, keyCipher, cipher));

        char[] changed = cipher.toCharArray();
        // Swapping the character between 'A' and 'B' always changes it, and decryption must then
        // throw DCSSecException rather than return altered text.
        changed[80] = changed[80] == 'A' ? 'B' : 'A';
        assertThrows(DCSSecException.class, () -> SecurityUtil.decryptDataBySte(null, PBE, keyCipher, new String(changed)));
        assertThrows(DCSSecException.class, () -> SecurityUtil.decryptDataBySte(null, "87654321", keyCipher, cipher));
    }

    /** Job 7: AES file blocks (1024 plain -> 1040 cipher, shorter last block) decrypt to the file itself. */
    @Test
    void aesFileBlocksGiveTheFileBack() throws Exception {
        Random random = new Random(3);
        for (int size : new int[] {0, 1024, 2500}) {
            byte[] data = new byte[size];
            random.nextBytes(data);
            File file = new File(dir, "f" + size);
            Files.write(file.toPath(), data);

            byte[] cipher = SecurityUtil.encryptFileByAes(AES_KEY, file);

            // Worked lengths: each full 1024-byte block becomes 1040 bytes, and a last partial
            // block of r bytes becomes r/16*16+16. So 0 → 0, 1024 → 1040, and 2500 = 2·1024 + 452
            // → 2080 + 464 = 2544.
            assertEquals((size / 1024) * 1040 + (size % 1024 == 0 ? 0 : (size % 1024) / 16 * 16 + 16), cipher.length);
            assertArrayEquals(data, SecurityUtil.decryptFileByAes(AES_KEY, cipher), "size " + size);
        }
    }
}
