/*
 * Exercises the Basic API singleton end to end: random numbers, digest and HMAC, symmetric
 * encryption in one call, in chunks and at offsets, signatures, key export and import, preset
 * keys, storage encryption and USB-key files. Each test gets a fresh service named jna-test from
 * open and hands it back in close. Most results are checked by round trips, or by comparing
 * one-shot output with streamed output built by chunks and concat.
 */
package com.raltafen.jsdk.core;

import com.raltafen.jsdk.core.dto.BasicApiSdkInterface;
import com.raltafen.jsdk.core.dto.impl.BasicApiSdkImpl;
import com.raltafen.jsdk.core.exp.HSMException;
import com.raltafen.jsdk.core.params.ContextWithHeadLen;
import com.raltafen.jsdk.core.params.DataWithHead;
import com.raltafen.jsdk.core.params.ErrorCodeEnum;
import com.raltafen.jsdk.core.params.HSMAsymKeyPair;
import com.raltafen.jsdk.core.params.HSMContext;
import com.raltafen.jsdk.core.params.HSMKeyHandle;
import com.raltafen.jsdk.core.params.HSMService;
import com.raltafen.jsdk.core.params.SmsAsymKeyUsage;
import com.raltafen.jsdk.core.params.SmsKeyUsageTypeEnum;
import com.raltafen.jsdk.core.params.SmsPreResourceEnum;
import com.raltafen.jsdk.core.params.UKLoginRespParam;
import com.raltafen.jsdk.core.params.VerifyTypeEnum;
import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Basic API through BasicApiSdkImpl.getInstance(), against the C stand-in that CETC30_MW_DIR names. */
class BasicApiSdkTest {
    private final BasicApiSdkInterface sdk = BasicApiSdkImpl.getInstance();
    private final byte[] data = "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.UTF_8);
    private HSMService s;

    @BeforeEach
    void open() {
        s = sdk.SMSBA_OpenService("jna-test");
    }

    @AfterEach
    void close() {
        // A test may already have destroyed s, and closing a closed service throws, as
        // serviceCloseAndLastError shows, so close is skipped then.
        if (!s.getDestroyFlag()) {
            sdk.SMSBA_CloseService(s);
        }
    }

    /**
     * Splits in into slices of size bytes, the last one shorter: 43 bytes in 5s make eight 5-byte
     * slices and one of 3. Each slice's output from step is appended in order, giving the whole
     * streamed output.
     */
    private static byte[] chunks(byte[] in, int size, java.util.function.Function<byte[], byte[]> step) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < in.length; off += size) {
            out.writeBytes(step.apply(Arrays.copyOfRange(in, off, Math.min(in.length, off + size))));
        }
        return out.toByteArray();
    }

    @Test
    void serviceCloseAndLastError() {
        // A name containing ../ is refused with code 80001, and SMSBA_GetLastError still returns
        // the same message afterwards.
        HSMException e = assertThrows(HSMException.class, () -> sdk.SMSBA_OpenService("../x"));
        assertEquals(80001, e.getErrCode());
        assertEquals("invalid service name", e.getErrMsg());
        assertEquals("invalid service name", sdk.SMSBA_GetLastError());
        HSMService other = sdk.SMS_OpenService("jna-test");
        // The second close of the same service fails with E_PARAM_NULL.
        sdk.SMS_CloseService(other);
        assertEquals(ErrorCodeEnum.E_PARAM_NULL.getCode(), assertThrows(HSMException.class, () -> sdk.SMS_CloseService(other)).getErrCode());
    }

    @Test
    void random() {
        assertEquals(32, sdk.SMSBA_GenRandom(s, 32).length);
        // Two separate 16-byte draws must differ, and a length of 7 is refused with
        // E_RANDOM_LENGTH.
        assertFalse(Arrays.equals(sdk.SMSBA_GenRandom(s, 16), sdk.SMSBA_GenRandom(s, 16)));
        assertEquals(ErrorCodeEnum.E_RANDOM_LENGTH.getCode(), assertThrows(HSMException.class, () -> sdk.SMSBA_GenRandom(s, 7)).getErrCode());
    }

    @Test
    void digestOneShotAndInParts() {
        // A fixed expected hex digest of abc, so the one-shot digest is checked against a known
        // value and not only against itself.
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                Hex.encodeHexString(sdk.SMSBA_Digest(s, "abc".getBytes())));
        HSMContext c = sdk.SMSBA_DigestInit(s);
        sdk.SMSBA_DigestUpdate(c, "a".getBytes());
        sdk.SMSBA_DigestUpdate(c, "b".getBytes());
        // Updates with a and b and a final with c must give the same bytes as hashing abc at once;
        // a further Final call with null data fails with E_PARAM_NULL.
        assertArrayEquals(sdk.SMSBA_Digest(s, "abc".getBytes()), sdk.SMSBA_DigestFinal(c, "c".getBytes()));
        assertEquals(ErrorCodeEnum.E_PARAM_NULL.getCode(), assertThrows(HSMException.class, () -> sdk.SMSBA_DigestFinal(c, null)).getErrCode());
    }

    @Test
    void hmacOneShotAndInParts() {
        HSMKeyHandle k = sdk.SMSBA_GenKey(s, SmsKeyUsageTypeEnum.SMS_KEY_USAGE_MAC);
        byte[] mac = sdk.SMSBA_HMAC(k, data);
        assertEquals(32, mac.length);
        HSMContext c = sdk.SMSBA_HMACInit(k);
        // The MAC input is split at byte 10 between Update and Final, and a second MAC key must
        // give a different tag for the same data.
        sdk.SMSBA_HMACUpdate(c, Arrays.copyOf(data, 10));
        assertArrayEquals(mac, sdk.SMSBA_HMACFinal(c, Arrays.copyOfRange(data, 10, data.length)));
        HSMKeyHandle other = sdk.SMSBA_GenKey(s, SmsKeyUsageTypeEnum.SMS_KEY_USAGE_MAC);
        assertFalse(Arrays.equals(mac, sdk.SMSBA_HMAC(other, data)));
    }

    @Test
    void symmetricOneShotStreamedAndAtOffsets() {
        HSMKeyHandle k = sdk.SMSBA_GenKey(s, SmsKeyUsageTypeEnum.SMS_KEY_USAGE_ENCRYPT);
        byte[] iv = sdk.SMSBA_GenRandom(s, 16);
        byte[] enc = sdk.SMSBA_SymEncrypt(k, iv, data);
        // data is 43 bytes, and the one-shot ciphertext must be 48, the next multiple of 16.
        assertEquals(48, enc.length);
        assertArrayEquals(data, sdk.SMSBA_SymDecrypt(k, iv, enc));

        HSMContext e = sdk.SMSBA_SymEncryptInit(k, iv);
        // Encrypting in 5-byte chunks and then calling Final with null must reproduce the one-shot
        // ciphertext; decrypting those 48 bytes in 7-byte chunks, six of 7 and one of 6, must give
        // data back.
        byte[] streamed = chunks(data, 5, p -> sdk.SMSBA_SymEncryptUpdate(e, p));
        streamed = concat(streamed, sdk.SMSBA_SymEncryptFinal(e, null));
        assertArrayEquals(enc, streamed);
        HSMContext d = sdk.SMSBA_SymDecryptInit(k, iv);
        byte[] plain = chunks(enc, 7, p -> sdk.SMSBA_SymDecryptUpdate(d, p));
        assertArrayEquals(data, concat(plain, sdk.SMSBA_SymDecryptFinal(d, null)));

        HSMContext e2 = sdk.SMSBA_SymEncryptInit(k, iv);
        // UpdateV2 takes the plaintext offset: the output for the tail from offset 21 must equal
        // bytes 21 onward of the output from offset 0, even on the same context, and Final must
        // then add nothing. A fresh decrypt context can start directly at offset 21.
        byte[] whole = sdk.SMSBA_SymEncryptUpdateV2(e2, 0, data);
        byte[] tail = sdk.SMSBA_SymEncryptUpdateV2(e2, 21, Arrays.copyOfRange(data, 21, data.length));
        assertArrayEquals(Arrays.copyOfRange(whole, 21, whole.length), tail);
        assertEquals(0, sdk.SMSBA_SymEncryptFinal(e2, null).length);
        HSMContext d2 = sdk.SMSBA_SymDecryptInit(k, iv);
        assertArrayEquals(Arrays.copyOfRange(data, 21, data.length), sdk.SMSBA_SymDecryptUpdateV2(d2, 21, tail));

        // An 8-byte iv is refused with E_PARAM_IV_LENGTH_ERROR.
        assertEquals(ErrorCodeEnum.E_PARAM_IV_LENGTH_ERROR.getCode(),
                assertThrows(HSMException.class, () -> sdk.SMSBA_SymEncrypt(k, new byte[8], data)).getErrCode());
    }

    @Test
    void signVerifyAndVerifyByImportedPublicKey() {
        // The signed input is the hex text of the digest as bytes, not the raw digest.
        byte[] hash = Hex.encodeHexString(sdk.SMSBA_Digest(s, data)).getBytes();
        HSMAsymKeyPair pair = sdk.SMSBA_GenAsymKeyPair(s);
        byte[] sig = sdk.SMSBA_Signture(pair.getPriKeyHandle(), hash);
        assertTrue(sdk.SMSBA_Verify(pair.getPubKeyHandle(), hash, sig));
        byte[] changed = hash.clone();
        // Flipping one bit of byte 5 makes Verify throw code 80007 instead of returning false.
        changed[5] ^= 1;
        assertEquals(80007, assertThrows(HSMException.class, () -> sdk.SMSBA_Verify(pair.getPubKeyHandle(), changed, sig)).getErrCode());

        HSMKeyHandle preset = sdk.SMSBA_GetPresetkeyHandle(s, SmsPreResourceEnum.SMS_PRE_KEY_SIGN_PRIKEY);
        byte[] presetSig = sdk.SMSBA_Signture(preset, hash);
        byte[] pub = sdk.SMSBA_ExportPubkey(s, SmsAsymKeyUsage.SMS_ASYM_KEY_SIGNATURE);
        // The exported signing public key must verify the preset private key's signature by raw
        // key, while the exported encryption public key must not.
        assertTrue(sdk.SMSBA_Verify(s, pub, null, hash, presetSig, VerifyTypeEnum.PUB_KEY_4_VERIFY));
        byte[] wrapPub = sdk.SMSBA_ExportPubkey(s, SmsAsymKeyUsage.SMS_ASYM_KEY_ENCRYPT);
        assertThrows(HSMException.class, () -> sdk.SMSBA_Verify(s, wrapPub, null, hash, presetSig, VerifyTypeEnum.PUB_KEY_4_VERIFY));
    }

    @Test
    void keysExportImportPresetAndDestroy() {
        byte[] iv = new byte[16];
        HSMKeyHandle key = sdk.SMSBA_GenKey(s, SmsKeyUsageTypeEnum.SMS_KEY_USAGE_ENCRYPT);
        HSMKeyHandle kek = sdk.SMSBA_GenKey(s, SmsKeyUsageTypeEnum.SMS_KEY_USAGE_KEK);
        byte[] enc = sdk.SMSBA_SymEncrypt(key, iv, data);
        // A key exported under a KEK and imported with it must decrypt the earlier ciphertext, so
        // the import gives back the same key value.
        HSMKeyHandle back = sdk.SMSBA_ImportKey(s, kek, sdk.SMSBA_ExportKey(s, kek, key));
        assertArrayEquals(data, sdk.SMSBA_SymDecrypt(back, iv, enc));
        HSMKeyHandle wrapPub = sdk.SMSBA_GetPresetkeyHandle(s, SmsPreResourceEnum.SMS_PRE_KEY_WRAP_PUBKEY);
        HSMKeyHandle wrapPri = sdk.SMSBA_GetPresetkeyHandle(s, SmsPreResourceEnum.SMS_PRE_KEY_WRAP_PRIKEY);
        // The same holds with the preset wrap key pair: export under the public key, import with
        // the private one.
        HSMKeyHandle back2 = sdk.SMSBA_ImportKey(s, wrapPri, sdk.SMSBA_ExportKey(s, wrapPub, key));
        assertArrayEquals(data, sdk.SMSBA_SymDecrypt(back2, iv, enc));
        assertThrows(HSMException.class, () -> sdk.SMSBA_ExportKey(s, null, key));
        assertThrows(HSMException.class, () -> sdk.SMSBA_GetPresetkeyHandle(s, SmsPreResourceEnum.SMS_PRE_KB_MAC));

        HSMKeyHandle storage = sdk.SMSBA_GetPresetkeyHandle(s, SmsPreResourceEnum.SMS_PRE_KEY_DATA_STORAGE);
        // Two separately fetched storage handles must give identical ciphertext under the same iv,
        // so both refer to the same key.
        assertArrayEquals(sdk.SMSBA_SymEncrypt(storage, iv, data),
                sdk.SMSBA_SymEncrypt(sdk.SMSBA_GetPresetkeyHandle(s, SmsPreResourceEnum.SMS_PRE_KEY_DATA_STORAGE), iv, data));
        sdk.SMSBA_DestroyHandle(key);
        // Destroying a handle sets its flag, and later use of it throws.
        assertTrue(key.getDestroyFlag());
        assertThrows(HSMException.class, () -> sdk.SMSBA_SymEncrypt(key, iv, data));
    }

    @Test
    void itemAndFileStorage() {
        byte[] item = sdk.SMSBA_DataItemStorage_Encrypt(s, data);
        assertArrayEquals(data, sdk.SMSBA_DataItemStorage_Decrypt(s, item));
        byte[] file = sdk.SMSBA_FileDataStorage_Encrypt(s, data);
        assertArrayEquals(data, sdk.SMSBA_FileDataStorage_Decrypt(s, file));

        // 30 bytes go in 4-byte chunks, seven of 4 and one of 2, and Final takes the remaining 13
        // bytes. Final returns the header, whose length must match the one from init, together
        // with the last output.
        ContextWithHeadLen init = sdk.SMSBA_FileDataStorage_EncryptInit(s);
        byte[] body = chunks(Arrays.copyOf(data, 30), 4, p -> sdk.SMSBA_FileDataStorage_EncryptUpdate(init.getContext(), p));
        DataWithHead last = sdk.SMSBA_FileDataStorage_EncryptFinal(init.getContext(), Arrays.copyOfRange(data, 30, data.length));
        assertEquals(init.getpFileHeaderLen(), last.getFileHeaderData().length);
        // The stored form is header, then update output, then final output. One-shot Decrypt must
        // accept it, and the streamed decrypt reads all of it, header included, in 9-byte chunks.
        byte[] stored = concat(last.getFileHeaderData(), concat(body, last.getpOutData()));
        assertArrayEquals(data, sdk.SMSBA_FileDataStorage_Decrypt(s, stored));
        HSMContext d = sdk.SMSBA_FileDataStorage_DecryptInit(s);
        byte[] plain = chunks(stored, 9, p -> sdk.SMSBA_FileDataStorage_DecryptUpdate(d, p));
        assertArrayEquals(data, concat(plain, sdk.SMSBA_FileDataStorage_DecryptFinal(d, null)));

        // Changing the last stored byte makes decryption fail with 80007.
        stored[stored.length - 1] ^= 1;
        assertEquals(80007, assertThrows(HSMException.class, () -> sdk.SMSBA_FileDataStorage_Decrypt(s, stored)).getErrCode());
        HSMService other = sdk.SMSBA_OpenService("jna-test-other");
        try {
            // Data stored by one service can't be decrypted by a service with another name;
            // closing that service in finally keeps a failed assertion from leaving it open.
            assertThrows(HSMException.class, () -> sdk.SMSBA_FileDataStorage_Decrypt(other, file));
        } finally {
            sdk.SMSBA_CloseService(other);
        }
    }

    @Test
    void usbKeyLoginWriteReadDelete() {
        // The device list JSON must name jna-test with a retry field. A wrong PIN gives status -1,
        // the expected message and a lower retry count than a correct login, which works with null
        // device JSON and gives status 0 with a retry count of 10.
        assertTrue(sdk.SMSBA_EnumDevicesRequirePinToLoginJson(s).contains("{\"device\":\"jna-test\",\"retry\":"));
        UKLoginRespParam wrong = sdk.SMSBA_LoginDeviceJson(s, "{\"device\":\"jna-test\"}", "000000");
        assertEquals(-1, wrong.getStatus());
        assertEquals("PIN码错误！", wrong.getMessage());
        UKLoginRespParam ok = sdk.SMSBA_LoginDeviceJson(s, null, "12345678");
        assertEquals(0, ok.getStatus());
        assertTrue(wrong.getRetryCount() < ok.getRetryCount());
        assertEquals(10, ok.getRetryCount());

        // 70000 bytes must survive a write and read through the USB key, and reading after delete
        // must throw.
        byte[] big = new byte[70000];
        Arrays.fill(big, (byte) 'x');
        sdk.SMSBA_WriteFileToUSBKey(s, "big.bin", big);
        assertArrayEquals(big, sdk.SMSBA_ReadFileFromUSBKey(s, "big.bin"));
        sdk.SMSBA_DeleteFileFromUSBKey(s, "big.bin");
        assertThrows(HSMException.class, () -> sdk.SMSBA_ReadFileFromUSBKey(s, "big.bin"));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
