/*
 * Tests point-to-point encryption in BasicApiSdkImpl from a sender service to the receiver
 * certificate, passed in as PEM text. Encryption starts with an Init that returns header bytes and
 * a context, and then Update/Final (for byte arrays) or repeated Update (for a file path) append
 * the ciphertext. The receiver's decrypt context accepts the joined stream split at any point. The
 * third service, other, holds a different key and must fail to decrypt.
 */
package com.raltafen.jsdk.core.dto.impl;

import com.raltafen.jsdk.core.exp.HSMException;
import com.raltafen.jsdk.core.params.ContextWithData;
import com.raltafen.jsdk.core.params.DataWithFlag;
import com.raltafen.jsdk.core.params.HSMContext;
import com.raltafen.jsdk.core.params.HSMService;
import com.raltafen.jsdk.core.params.SmsPreResourceEnum;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/** Point-to-point encryption to a receiver certificate through BasicApiSdkImpl against the C stand-in. */
class BasicApiP2PTest {
    static BasicApiSdkImpl sdk = BasicApiSdkImpl.getInstance();
    static HSMService sender, receiver, other;
    static String receiverCert;

    @BeforeAll
    static void open() {
        sender = sdk.SMSBA_OpenService("p2p-sender");
        receiver = sdk.SMSBA_OpenService("p2p-receiver");
        other = sdk.SMSBA_OpenService("p2p-other");
        // The receiver's wrap certificate is the one data is encrypted to.
        receiverCert = pem(sdk.SMSBA_ExportCert(receiver, SmsPreResourceEnum.SMS_PRE_CERT_WRAP));
    }

    @AfterAll
    static void close() {
        sdk.SMSBA_CloseService(sender);
        sdk.SMSBA_CloseService(receiver);
        sdk.SMSBA_CloseService(other);
    }

    static String pem(byte[] der) {
        // The MIME encoder breaks the base64 text into 76-character lines, as PEM readers accept.
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END CERTIFICATE-----\n";
    }

    /**
     * Splits the whole ciphertext at cut into one Update and the Final and joins the plaintext
     * pieces.
     */
    static byte[] decrypt(HSMService s, byte[] all, int cut) {
        HSMContext d = sdk.SMSBA_P2P_DataDecrypt_Init(s);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(sdk.SMSBA_P2P_DataDecrypt_Update(d, Arrays.copyOf(all, cut)));
        out.writeBytes(sdk.SMSBA_P2P_DataDecrypt_Final(d, Arrays.copyOfRange(all, cut, all.length)));
        return out.toByteArray();
    }

    @Test
    void dataInParts() {
        byte[] data = new byte[1000];
        new Random(1).nextBytes(data);
        // The header from Init must come first in the stream, ahead of the Update and Final
        // output.
        ContextWithData init = sdk.SMSBA_P2P_DataEncrypt_Init(sender, receiverCert);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.writeBytes(init.getpData());
        all.writeBytes(sdk.SMSBA_P2P_DataEncrypt_Update(init.getPhContext(), Arrays.copyOf(data, 300)));
        all.writeBytes(sdk.SMSBA_P2P_DataEncrypt_Final(init.getPhContext(), Arrays.copyOfRange(data, 300, 1000)));
        byte[] c = all.toByteArray();
        assertArrayEquals(data, decrypt(receiver, c, 100));   // the header arrives in two parts
        assertArrayEquals(data, decrypt(receiver, c, 500));
        // Decrypting with other fails because its key does not match the receiver certificate.
        assertThrows(HSMException.class, () -> decrypt(other, c, 500));
        assertThrows(HSMException.class, () -> sdk.SMSBA_P2P_DataEncrypt_Init(sender, "not a certificate"));
    }

    @Test
    void fileByPath(@TempDir Path dir) throws Exception {
        // The file is 8292 bytes. The assertion below expects the file encryption to read it in
        // three Update calls, after which getLastSign turns nonzero.
        byte[] data = new byte[4096 * 2 + 100];
        new Random(2).nextBytes(data);
        Path in = dir.resolve("in.bin"), back = dir.resolve("back.bin");
        Files.write(in, data);
        ContextWithData init = sdk.SMSBA_P2P_FileEncrypt_Init(sender, receiverCert, in.toString());
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.writeBytes(init.getpData());
        int chunks = 0;
        DataWithFlag part;
        do {
            part = sdk.SMSBA_P2P_FileEncrypt_Update(init.getPhContext());
            all.writeBytes(part.getEncData());
            chunks++;
        } while (part.getLastSign() == 0);
        assertEquals(3, chunks);
        byte[] c = all.toByteArray();
        HSMContext d = sdk.SMSBA_P2P_FileDecrypt_Init(receiver, back.toString());
        // The decryptor writes the plaintext to back.bin. The split at 5000 falls inside the
        // ciphertext, so the decryptor must carry state across calls.
        sdk.SMSBA_P2P_FileDecrypt_Update(d, Arrays.copyOf(c, 5000));
        sdk.SMSBA_P2P_FileDecrypt_Final(d, Arrays.copyOfRange(c, 5000, c.length));
        assertArrayEquals(data, Files.readAllBytes(back));
        HSMContext o = sdk.SMSBA_P2P_FileDecrypt_Init(other, dir.resolve("other.bin").toString());
        // The first Update already throws for other, because the stream was not encrypted to its
        // certificate.
        assertThrows(HSMException.class, () -> sdk.SMSBA_P2P_FileDecrypt_Update(o, c));
    }
}
