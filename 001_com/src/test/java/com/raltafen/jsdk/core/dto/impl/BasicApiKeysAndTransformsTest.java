/*
 * Exercises key operations in BasicApiSdkImpl across two named services, a and b: choosing and
 * deriving keys, SM2 key agreement, re-encrypting ciphertext under a new key, and turning digests
 * and signatures made elsewhere into the device's own. Two symmetric keys are compared only by
 * exporting both under the same wrapping key from service a and comparing the bytes, which value
 * does. The streaming variants are fed through parts and must give the same result as the one-shot
 * calls. open must run before any test, because it creates the services and the wrapping key.
 */
package com.raltafen.jsdk.core.dto.impl;

import com.raltafen.jsdk.core.exp.HSMException;
import com.raltafen.jsdk.core.params.HSMAsymKeyPair;
import com.raltafen.jsdk.core.params.HSMContext;
import com.raltafen.jsdk.core.params.HSMKeyHandle;
import com.raltafen.jsdk.core.params.HSMService;
import com.raltafen.jsdk.core.params.HSMTContext;
import com.raltafen.jsdk.core.params.KAACallerFlagEnum;
import com.raltafen.jsdk.core.params.OldKeyFromEnum;
import com.raltafen.jsdk.core.params.SmsAsymKeyUsage;
import com.raltafen.jsdk.core.params.SmsKeyUsageTypeEnum;
import com.raltafen.jsdk.core.params.SmsPreResourceEnum;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import static com.raltafen.jsdk.core.params.SmsKeyUsageTypeEnum.SMS_KEY_USAGE_ENCRYPT;
import static com.raltafen.jsdk.core.params.SmsKeyUsageTypeEnum.SMS_KEY_USAGE_MAC;
import static org.junit.jupiter.api.Assertions.*;

/** Key selection/derivation/agreement, re-encryption and transforms through BasicApiSdkImpl against the C stand-in. */
class BasicApiKeysAndTransformsTest {
    static BasicApiSdkImpl sdk = BasicApiSdkImpl.getInstance();
    static HSMService a, b;
    static HSMKeyHandle wrap;
    /**
     * DATA is 56 bytes long, so parts splits it into pieces of 7, 33 and 16 bytes.
     */
    static final byte[] DATA = "re-encrypted and transformed data, three SM4 blocks long".getBytes(StandardCharsets.UTF_8);
    /**
     * IV1 is 16 zero bytes and IV2 is 16 ASCII bytes, so each transform test also changes the IV
     * along with the key.
     */
    static final byte[] IV1 = new byte[16], IV2 = "0123456789abcdef".getBytes();

    @BeforeAll
    static void open() {
        a = sdk.SMSBA_OpenService("kx-a");
        b = sdk.SMSBA_OpenService("kx-b");
        // The 16-byte key is imported as plain bytes (no wrapping key) and only serves to export
        // other keys for comparison.
        wrap = sdk.SMSBA_ImportKey(a, null, "wrapping key 16B".getBytes());
    }

    @AfterAll
    static void close() {
        sdk.SMSBA_CloseService(a);
        sdk.SMSBA_CloseService(b);
    }

    /** a symmetric key's value, as ExportKey gives it under one wrapping key */
    static String value(HSMKeyHandle k) {
        // Exporting two keys under the same wrapping key gives equal bytes exactly when the key
        // values are equal. Arrays.toString turns the bytes into strings that assertEquals can
        // compare and print.
        return Arrays.toString(sdk.SMSBA_ExportKey(a, wrap, k));
    }

    @Test
    void selectAndDeriveKeys() {
        HSMKeyHandle k1 = sdk.SMSBA_GenKey(a, SMS_KEY_USAGE_ENCRYPT), k2 = sdk.SMSBA_GenKey(a, SMS_KEY_USAGE_ENCRYPT);
        HSMKeyHandle s = sdk.SMSBA_SelectKey(a, SMS_KEY_USAGE_ENCRYPT, k1, k2);
        // Choosing again with the same usage and the same two keys must give the same key value,
        // while a different usage must give a different one.
        assertEquals(value(s), value(sdk.SMSBA_SelectKey(a, SMS_KEY_USAGE_ENCRYPT, k1, k2)));
        assertNotEquals(value(s), value(sdk.SMSBA_SelectKey(a, SMS_KEY_USAGE_MAC, k1, k2)));
        byte[] seed = "seed".getBytes();
        HSMKeyHandle d = sdk.SMSBA_DeriveKey(a, SMS_KEY_USAGE_MAC, k1, k2, seed);
        assertNotEquals(value(d), value(sdk.SMSBA_DeriveKey(a, SMS_KEY_USAGE_MAC, k1, k2, "seed2".getBytes())));
        // Each element of the derived list must equal a single DeriveKey call with the usage at
        // the same index. For example, list[1] equals d, which was derived for MAC with the same
        // seed, and it also carries the MAC usage as its key type.
        HSMKeyHandle[] list = sdk.SMSBA_DeriveKeyList(a, new SmsKeyUsageTypeEnum[]{SMS_KEY_USAGE_ENCRYPT, SMS_KEY_USAGE_MAC}, k1, k2, seed);
        assertEquals(value(d), value(list[1]));
        assertEquals(value(sdk.SMSBA_DeriveKey(a, SMS_KEY_USAGE_ENCRYPT, k1, k2, seed)), value(list[0]));
        assertEquals(SMS_KEY_USAGE_MAC.getValue(), list[1].getKeyType());
        // An asymmetric private key handle is not accepted as one of the inputs to select from.
        assertThrows(HSMException.class, () -> sdk.SMSBA_SelectKey(a, SMS_KEY_USAGE_ENCRYPT, k1, sdk.SMSBA_GenAsymKeyPair(a).getPriKeyHandle()));
    }

    /** one side of the SM2 key exchange: own preset signing key, a fresh temporary pair */
    static HSMKeyHandle agree(HSMService s, KAACallerFlagEnum role, byte[] id, HSMAsymKeyPair tmp,
                              byte[] peerPub, byte[] peerTmp, byte[] peerId) {
        // Both sides use their service's preset signing private key as the long-term key. This is
        // why the peer's long-term public key is taken from the signing public key export below.
        HSMKeyHandle pri = sdk.SMSBA_GetPresetkeyHandle(s, SmsPreResourceEnum.SMS_PRE_KEY_SIGN_PRIKEY);
        return sdk.SMSBA_ECCKAA(s, role, SMS_KEY_USAGE_ENCRYPT.getValue(), id, pri, tmp.getPriKeyHandle(),
                tmp.getPubKeyHandle(), peerPub, peerTmp, peerId);
    }

    @Test
    void ecckaaBothSidesAgree() {
        byte[] idA = "alice@kx".getBytes(), idB = "bob@kx".getBytes();
        HSMAsymKeyPair ta = sdk.SMSBA_GenAsymKeyPair(a), tb = sdk.SMSBA_GenAsymKeyPair(b);
        byte[] pubA = sdk.SMSBA_ExportPubkey(a, SmsAsymKeyUsage.SMS_ASYM_KEY_SIGNATURE), pubB = sdk.SMSBA_ExportPubkey(b, SmsAsymKeyUsage.SMS_ASYM_KEY_SIGNATURE);
        // The temporary public keys are exported with a null wrapping key, which gives the raw
        // public key to pass to the peer.
        byte[] tmpA = sdk.SMSBA_ExportKey(a, null, ta.getPubKeyHandle()), tmpB = sdk.SMSBA_ExportKey(b, null, tb.getPubKeyHandle());
        HSMKeyHandle ka = agree(a, KAACallerFlagEnum.SMS_KAA_SPONSOR, idA, ta, pubB, tmpB, idB);
        // The responder passes its own id and temporary pair and the sponsor's public values. A
        // matching key is expected only when each side names the other's id correctly.
        HSMKeyHandle kb = agree(b, KAACallerFlagEnum.SMS_KAA_RESPONDER, idB, tb, pubA, tmpA, idA);
        byte[] c = sdk.SMSBA_SymEncrypt(ka, IV1, DATA);
        assertArrayEquals(DATA, sdk.SMSBA_SymDecrypt(kb, IV1, c));
        // a responder that takes the wrong peer id gets another key
        HSMKeyHandle kc = agree(b, KAACallerFlagEnum.SMS_KAA_RESPONDER, idB, tb, pubA, tmpA, "mallory".getBytes());
        // kb belongs to service b, but value exports it through service a, which is what lets it
        // be compared with ka.
        assertEquals(value(ka), value(kb));
        assertNotEquals(value(ka), value(kc));
    }

    /**
     * Feeds data to a streaming transform in three pieces (0–7, 7–40, 40–end) and joins the
     * outputs. It needs at least 40 bytes, and the first piece is not a multiple of the block
     * size, so the code must carry over partial blocks.
     */
    static byte[] parts(byte[] data, java.util.function.Function<byte[], byte[]> update, java.util.function.Function<byte[], byte[]> fin) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(update.apply(Arrays.copyOfRange(data, 0, 7)));
        out.writeBytes(update.apply(Arrays.copyOfRange(data, 7, 40)));
        out.writeBytes(fin.apply(Arrays.copyOfRange(data, 40, data.length)));
        return out.toByteArray();
    }

    @Test
    void symTransformToNewKey() {
        HSMKeyHandle oldK = sdk.SMSBA_GenKey(a, SMS_KEY_USAGE_ENCRYPT), newK = sdk.SMSBA_GenKey(a, SMS_KEY_USAGE_ENCRYPT);
        byte[] c = sdk.SMSBA_SymEncrypt(oldK, IV1, DATA);
        // SymTransform decrypts c with the old key and IV and re-encrypts the result under the new
        // key and IV, so decrypting with newK and IV2 gives DATA back.
        assertArrayEquals(DATA, sdk.SMSBA_SymDecrypt(newK, IV2, sdk.SMSBA_SymTransform(oldK, IV1, newK, IV2, c)));
        HSMContext ctx = sdk.SMSBA_SymTransformInit(oldK, IV1, newK, IV2);
        byte[] s = parts(c, d -> sdk.SMSBA_SymTransformUpdate(ctx, d), d -> sdk.SMSBA_SymTransformFinal(ctx, d));
        assertArrayEquals(DATA, sdk.SMSBA_SymDecrypt(newK, IV2, s));
        // under a wrong old key the padding breaks (or, rarely, yields other bytes)
        try {
            // Decrypting under the wrong key either fails the padding check, which throws an
            // HSMException with a nonzero code, or yields bytes that are not DATA. Both outcomes
            // pass.
            assertFalse(Arrays.equals(DATA, sdk.SMSBA_SymDecrypt(newK, IV2, sdk.SMSBA_SymTransform(newK, IV1, newK, IV2, c))));
        } catch (HSMException e) {
            assertNotEquals(0, e.getErrCode());
        }
    }

    @Test
    void hashSignAndCipherTransforms() throws Exception {
        byte[] sha = MessageDigest.getInstance("SHA-256").digest(DATA);
        byte[] sm3 = sdk.SMSBA_Digest(a, DATA);
        // A SHA-256 digest given as the old digest of the same data is accepted, and the result
        // equals the device's own SMSBA_Digest of DATA.
        assertArrayEquals(sm3, sdk.SMSBA_HashTransform(a, DATA, sha));
        HSMTContext h = sdk.SMSBA_HashTransform_Init(a);
        sdk.SMSBA_HashTransform_Update(h, Arrays.copyOf(DATA, 5));
        // In the streamed form, an old digest taken with MD5 over the whole data is also accepted,
        // and the result again equals the one-shot digest.
        assertArrayEquals(sm3, sdk.SMSBA_HashTransform_Final(h, Arrays.copyOfRange(DATA, 5, DATA.length),
                MessageDigest.getInstance("MD5").digest(DATA)));
        sha[0] ^= 1;
        // After one bit of the old digest is flipped, it no longer matches the data, and the
        // transform throws.
        assertThrows(HSMException.class, () -> sdk.SMSBA_HashTransform(a, DATA, sha));

        // Pads DATA with zeros to 64 bytes, so the signed input has a fixed size.
        byte[] d64 = Arrays.copyOf(DATA, 64);
        HSMKeyHandle pub = sdk.SMSBA_GetPresetkeyHandle(a, SmsPreResourceEnum.SMS_PRE_KEY_SIGN_PUBKEY);
        byte[] old = sdk.SMSBA_Signture(sdk.SMSBA_GetPresetkeyHandle(a, SmsPreResourceEnum.SMS_PRE_KEY_SIGN_PRIKEY), d64);
        // SignTransform checks the old signature, which was made with service a's preset private
        // key, and returns a new one. The new one must differ from the old one and still verify
        // under the preset signing public key.
        byte[] sig = sdk.SMSBA_SignTransform(a, d64, old);
        assertFalse(Arrays.equals(old, sig));
        assertTrue(sdk.SMSBA_Verify(pub, d64, sig));
        HSMTContext st = sdk.SMSBA_SignTransform_Init(a);
        sdk.SMSBA_SignTransform_Update(st, Arrays.copyOf(d64, 30));
        assertTrue(sdk.SMSBA_Verify(pub, d64, sdk.SMSBA_SignTransform_Final(st, Arrays.copyOfRange(d64, 30, 64), sig)));
        old[1] ^= 1;
        assertThrows(HSMException.class, () -> sdk.SMSBA_SignTransform(a, d64, old));
        // Service b's own keys do not verify a signature made by service a, so b refuses the
        // transform.
        assertThrows(HSMException.class, () -> sdk.SMSBA_SignTransform(b, d64, sig));

        byte[] oldKey = "old key 16 bytes".getBytes();
        byte[] oldC = sdk.SMSBA_SymEncrypt(sdk.SMSBA_ImportKey(a, null, oldKey), IV1, DATA);
        HSMKeyHandle newK = sdk.SMSBA_GenKey(a, SMS_KEY_USAGE_ENCRYPT);
        // With SMS_OLD_KEY_PLAIN, the old key is given as raw bytes. The ciphertext is decrypted
        // with it and IV1 and re-encrypted under newK with IV2.
        byte[] t = sdk.SMSBA_SymEncTransform(a, IV1, OldKeyFromEnum.SMS_OLD_KEY_PLAIN, oldKey, oldC, IV2, newK);
        assertArrayEquals(DATA, sdk.SMSBA_SymDecrypt(newK, IV2, t));
        // Exports the old key under the preset KEK, which gives the form that SMS_OLD_KEY_BY_KEK
        // expects in the streaming variant below.
        byte[] underKek = sdk.SMSBA_ExportKey(a, sdk.SMSBA_GetPresetkeyHandle(a, SmsPreResourceEnum.SMS_PRE_KEY_KEK),
                sdk.SMSBA_ImportKey(a, null, oldKey));
        HSMTContext ct = sdk.SMSBA_SymEncTransform_Init(a, IV1, OldKeyFromEnum.SMS_OLD_KEY_BY_KEK, underKek, IV2, newK);
        byte[] s = parts(oldC, d -> sdk.SMSBA_SymEncTransform_Update(ct, d), d -> sdk.SMSBA_SymEncTransform_Final(ct, d));
        assertArrayEquals(DATA, sdk.SMSBA_SymDecrypt(newK, IV2, s));
    }
}
