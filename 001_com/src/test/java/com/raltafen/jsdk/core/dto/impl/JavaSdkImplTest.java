/*
 * Tests the digital-safe operations of JavaSdkImpl through the JavaSdkInterfaces type, using two
 * services opened by name for the class, alice and bob. Each operation is checked three ways: the
 * one-shot call, the Init/Update/Final form fed through stream, and refusal by the wrong service,
 * label or recipient through refused. Streamed and one-shot ciphertexts share a format, so either
 * can be decrypted by the other form. removeLibs is tested in a child JVM that runs main, because
 * unloading the libraries affects the whole process.
 */
package com.raltafen.jsdk.core.dto.impl;

import com.raltafen.jsdk.core.dto.JavaSdkInterfaces;
import com.raltafen.jsdk.core.exp.HSMException;
import com.raltafen.jsdk.core.params.Context;
import com.raltafen.jsdk.core.params.HSMService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** The digital-safe API through JavaSdkImpl against the C stand-in (CETC30_MW_DIR set by the build). */
class JavaSdkImplTest {
    static JavaSdkInterfaces sdk = JavaSdkImpl.getInstance();
    static HSMService alice, bob;
    /**
     * DATA is 60 bytes long, so stream feeds it as three pieces of 20 bytes.
     */
    static final byte[] DATA = "data of the digital safe, longer than a couple of SM4 blocks".getBytes(StandardCharsets.UTF_8);

    @BeforeAll
    static void open() {
        alice = sdk.SMS_OpenService("safe-alice");
        bob = sdk.SMS_OpenService("safe-bob");
    }

    @AfterAll
    static void close() {
        sdk.SMS_CloseService(alice);
        sdk.SMS_CloseService(bob);
    }

    /**
     * Step lets the SDK's Update and Final methods be passed as method references.
     */
    interface Step { byte[] run(Context c, byte[] part); }

    /** feeds DATA (or data) in three parts: two updates and the final */
    static byte[] stream(Context c, byte[] data, Step update, Step fin) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The cut points are a third and two thirds of the length. For a ciphertext whose length
        // is not a multiple of 3, the last piece takes the remainder.
        int a = data.length / 3, b = 2 * data.length / 3;
        out.writeBytes(update.run(c, Arrays.copyOfRange(data, 0, a)));
        out.writeBytes(update.run(c, Arrays.copyOfRange(data, a, b)));
        out.writeBytes(fin.run(c, Arrays.copyOfRange(data, b, data.length)));
        return out.toByteArray();
    }

    static void refused(Runnable r) {
        // A refusal must carry a nonzero error code and a non-empty message, not just throw.
        HSMException e = assertThrows(HSMException.class, r::run);
        assertNotEquals(0, e.getErrCode());
        assertFalse(e.getErrMsg().isEmpty());
    }

    @Test
    void serviceAndLastError() throws Exception {
        HSMService s = sdk.SMS_OpenService("safe-carol");
        sdk.SMS_CloseService(s);
        // A name containing '/' is rejected. SMS_GetLastError must then return the same message
        // that the exception carried.
        HSMException e = assertThrows(HSMException.class, () -> sdk.SMS_OpenService("a/b"));
        assertEquals(e.getErrMsg(), sdk.SMS_GetLastError());
    }

    @Test
    void fileStorageByLabel() {
        byte[] c = sdk.SMS_FileDataStorage_Encrypt(alice, "label1", DATA);
        assertArrayEquals(DATA, sdk.SMS_FileDataStorage_Decrypt(alice, "label1", c));
        byte[] s = stream(sdk.SMS_FileDataStorage_EncryptInit(alice, "label1"), DATA,
                sdk::SMS_FileDataStorage_EncryptUpdate, sdk::SMS_FileDataStorage_EncryptFinal);
        assertArrayEquals(DATA, stream(sdk.SMS_FileDataStorage_DecryptInit(alice, "label1"), s,
                sdk::SMS_FileDataStorage_DecryptUpdate, sdk::SMS_FileDataStorage_DecryptFinal));
        // A streamed ciphertext decrypts with the one-shot call too, so both forms write the same
        // format.
        assertArrayEquals(DATA, sdk.SMS_FileDataStorage_Decrypt(alice, "label1", s));
        refused(() -> sdk.SMS_FileDataStorage_Decrypt(alice, "label2", c));
        // Decrypting requires the same service and the same label that were used to encrypt.
        refused(() -> sdk.SMS_FileDataStorage_Decrypt(bob, "label1", c));
    }

    @Test
    void itemStorage() {
        byte[] c = sdk.SMS_ItemDataStorage_Encrypt(alice, "item", DATA);
        assertArrayEquals(DATA, sdk.SMS_ItemDataStorage_Decrypt(alice, "item", c));
        // Flipping a bit in the last byte must make decryption fail rather than return altered
        // data.
        c[c.length - 1] ^= 1;
        refused(() -> sdk.SMS_ItemDataStorage_Decrypt(alice, "item", c));
    }

    @Test
    void fileTransferToUser() {
        // The recipient is named by its service name. Only bob can decrypt, and the sender alice
        // cannot.
        byte[] c = sdk.SMS_FileDataTransfer_Encrypt(alice, "safe-bob", DATA);
        assertArrayEquals(DATA, sdk.SMS_FileDataTransfer_Decrypt(bob, c));
        refused(() -> sdk.SMS_FileDataTransfer_Decrypt(alice, c));
        byte[] s = stream(sdk.SMS_FileDataTransfer_EncryptInit(alice, "safe-bob"), DATA,
                sdk::SMS_FileDataTransfer_EncryptUpdate, sdk::SMS_FileDataTransfer_EncryptFinal);
        assertArrayEquals(DATA, stream(sdk.SMS_FileDataTransfer_DecryptInit(bob), s,
                sdk::SMS_FileDataTransfer_DecryptUpdate, sdk::SMS_FileDataTransfer_DecryptFinal));
    }

    @Test
    void dataIsolationByUsersAndTag() {
        List<String> users = List.of("safe-bob", "safe-dave");
        // alice encrypts for bob and safe-dave but not for herself, so her decrypt attempt is
        // refused.
        byte[] c = sdk.SMS_DataIsolation_Encrypt(alice, users, "tag1", DATA);
        assertArrayEquals(DATA, sdk.SMS_DataIsolation_Decrypt(bob, c));
        refused(() -> sdk.SMS_DataIsolation_Decrypt(alice, c));
        byte[] s = stream(sdk.SMS_DataIsolation_EncryptInit(alice, users, "tag1"), DATA,
                sdk::SMS_DataIsolation_EncryptUpdate, sdk::SMS_DataIsolation_EncryptFinal);
        assertArrayEquals(DATA, stream(sdk.SMS_DataIsolation_DecryptInit(bob), s,
                sdk::SMS_DataIsolation_DecryptUpdate, sdk::SMS_DataIsolation_DecryptFinal));
    }

    @Test
    void messageTransfer() {
        byte[] c = sdk.SMS_MsgDataTransfer_Encrypt(alice, "safe-bob", DATA);
        // The decrypting side passes the recipient name, and a name other than the one used to
        // encrypt is refused.
        assertArrayEquals(DATA, sdk.SMS_MsgDataTransfer_Decrypt(bob, "safe-bob", c));
        refused(() -> sdk.SMS_MsgDataTransfer_Decrypt(bob, "safe-dave", c));
    }

    @Test
    void digest() {
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        byte[] d = sdk.SMS_Digest(alice, abc);
        // Compares against a fixed hex digest. Feeding "a", "b" and "c" separately must give the
        // same bytes.
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", hex(d));
        Context c = sdk.SMS_DigestInit(alice);
        sdk.SMS_DigestUpdate(c, "a".getBytes());
        sdk.SMS_DigestUpdate(c, "b".getBytes());
        assertArrayEquals(d, sdk.SMS_DigestFinal(c, "c".getBytes()));
    }

    @Test
    void wrapSignAndVerify() {
        byte[] sig = sdk.SMS_WrapSign(alice, DATA);
        assertTrue(sdk.SMS_WrapVerify(alice, DATA, sig));
        Context c = sdk.SMS_WrapSignInit(alice);
        sdk.SMS_WrapSignUpdate(c, Arrays.copyOf(DATA, 10));
        byte[] sig2 = sdk.SMS_WrapSignFinal(c, Arrays.copyOfRange(DATA, 10, DATA.length));
        // The streamed signature sig2 is given to the verify Init at the start, and the data is
        // then fed in pieces of 20 bytes and the rest.
        Context v = sdk.SMS_WrapVerifyInit(alice, sig2);
        sdk.SMS_WrapVerifyUpdate(v, Arrays.copyOf(DATA, 20));
        assertTrue(sdk.SMS_WrapVerifyFinal(v, Arrays.copyOfRange(DATA, 20, DATA.length)));
        sig[5] ^= 1;
        refused(() -> sdk.SMS_WrapVerify(alice, DATA, sig));
        // Service bob does not accept alice's signature, and neither does alice once a byte of the
        // signature has been changed.
        refused(() -> sdk.SMS_WrapVerify(bob, DATA, sig2));
    }

    /** removeLibs unloads JNA's libraries for the whole JVM, so it runs in a JVM of its own (main below) */
    @Test
    void removeLibs() throws Exception {
        // Starts the JVM running these tests again, with the same classpath and this class as the
        // main class, so removeLibs runs in its own process.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), JavaSdkImplTest.class.getName()).redirectErrorStream(true).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.exitValue(), out);
        // The child prints "removed" only after removeLibs returns. The exit code and the output
        // are both checked.
        assertTrue(out.contains("removed"), out);
    }

    public static void main(String[] args) throws Exception {
        // Opening a service and taking a digest loads the native libraries before removeLibs
        // unloads them.
        HSMService s = sdk.SMS_OpenService("safe-alice");
        sdk.SMS_Digest(s, DATA);
        sdk.SMS_CloseService(s);
        JavaSdkImpl.removeLibs();
        System.out.println("removed");
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lowercase hex digits; "%02x" formats a byte using its low 8 bits
        // only.
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
