/*
 * Runs the two main methods of the package: the SDK demo with System.out captured and its lines
 * compared in order, and the library lookup in a separate JVM whose environment is changed so the
 * lookup fails.
 */
package com.raltafen.jsdk.core;

import com.raltafen.jsdk.core.dto.impl.BasicApiSdkImpl;
import com.raltafen.jsdk.core.util.SystemHelper;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The two mains of com.raltafen.jsdk.core against the stand-in that CETC30_MW_DIR names (set by the pom). */
class JnaMainsTest {

    @Test
    void usbKeyFileDemoWritesReadsBackAndDeletes() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is swapped for a UTF-8 buffer and restored in finally, so a failing main does
        // not leave output redirected for later tests.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            BasicApiSdkImpl.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals(List.of("SMSBA_OpenService成功！", "SMSBA_WriteFileToUSBKey成功！", "SMSBA_ReadFileFromUSBKey成功！",
                "ajdslashdaioxznckzlmdeiaslkdmdalk111", "true", "SMSBA_UK_DeleteAllFile成功！", "SMS_CloseService成功！"),
                buf.toString(StandardCharsets.UTF_8).lines().toList());
        // After the demo deletes all files, the device's ukey folder under the library directory
        // must be empty.
        assertEquals(0, new File(System.getenv("CETC30_MW_DIR"), "device/uk_4/ukey").list().length);
    }

    @Test
    void systemHelperFindsTheCommonLibraryOrFails() throws Exception {
        assertTrue(new File(SystemHelper.getDiagDllName("sms_common")).isFile());

        // The child JVM uses this JVM's java binary and class path and merges stderr into stdout,
        // so the message is read whichever stream it goes to. The directory variable points at a
        // missing path, so the lookup must exit nonzero with code 20123.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), SystemHelper.class.getName()).redirectErrorStream(true);
        pb.environment().put("CETC30_MW_DIR", "/nonexistent");
        Process p = pb.start();
        String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertNotEquals(0, p.waitFor());
        assertTrue(text.contains("get dll/so error: NOT FOUND!ret = 20123"), text);
    }
}
