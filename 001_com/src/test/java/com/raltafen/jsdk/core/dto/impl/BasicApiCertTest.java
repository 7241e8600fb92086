/*
 * Tests certificate handling in BasicApiSdkImpl against one service opened once for the class: the
 * device's own exported certificates, and a small CA built with the openssl command line in a
 * JUnit temp directory. setUp must run first, because it creates the CA, a good and a revoked leaf
 * certificate, an index file and a CRL, and every test reads those files by name from dir. The
 * OCSP test adds a loopback HTTP handler that runs `openssl ocsp` over that same index file for
 * each request. The service stays open until close runs after all tests.
 */
package com.raltafen.jsdk.core.dto.impl;

import com.raltafen.jsdk.core.exp.HSMException;
import com.raltafen.jsdk.core.params.HSMKeyHandle;
import com.raltafen.jsdk.core.params.HSMService;
import com.raltafen.jsdk.core.params.SmsAsymKeyUsage;
import com.raltafen.jsdk.core.params.SmsPreResourceEnum;
import com.raltafen.jsdk.core.params.ValidDate;
import com.raltafen.jsdk.core.params.VerifyTypeEnum;
import com.sun.net.httpserver.HttpServer;
import org.bouncycastle.asn1.x509.Certificate;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Certificates through BasicApiSdkImpl against the C stand-in: the device's own certificates, and a
 * test CA made with Debian's openssl whose `openssl ocsp` answers on a loopback port.
 */
class BasicApiCertTest {
    static BasicApiSdkImpl sdk = BasicApiSdkImpl.getInstance();
    static HSMService s;
    @TempDir
    static Path dir;

    @BeforeAll
    static void setUp() throws Exception {
        // Every test shares this one service, so closing it early would break the tests that
        // follow.
        s = sdk.SMSBA_OpenService("cert-dev");
        // Builds a self-signed P-256 CA whose basicConstraints and keyUsage extensions let it sign
        // both certificates and CRLs, which the chain and CRL checks below rely on.
        openssl("req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1", "-nodes", "-keyout", "ca.key",
                "-out", "ca.crt", "-subj", "/CN=Test CA", "-days", "30", "-addext", "basicConstraints=critical,CA:TRUE",
                "-addext", "keyUsage=critical,keyCertSign,cRLSign,digitalSignature");
        // Each pair is a subject name and a serial. The serials must match the index.txt lines
        // written below, where 0x1001 appears as 1001 and 0x1002 as 1002, or the CRL and the OCSP
        // answers would not mark the right certificate.
        for (String[] c : new String[][]{{"good", "0x1001"}, {"bad", "0x1002"}}) {
            openssl("req", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1", "-nodes", "-keyout", c[0] + ".key",
                    "-out", c[0] + ".csr", "-subj", "/CN=" + c[0] + "/O=Test");
            openssl("x509", "-req", "-in", c[0] + ".csr", "-CA", "ca.crt", "-CAkey", "ca.key", "-set_serial", c[1],
                    "-days", "30", "-out", c[0] + ".crt");
        }
        // The openssl ca database format puts a status, an expiry, a revocation time for R lines,
        // a serial, a file name and a subject on each line, separated by tabs. Only serial 1002
        // ("bad") is revoked.
        Files.writeString(dir.resolve("index.txt"), "V\t301231000000Z\t\t1001\tunknown\t/CN=good/O=Test\n"
                + "R\t301231000000Z\t260101000000Z\t1002\tunknown\t/CN=bad/O=Test\n");
        // This is the smallest ca config that `openssl ca -gencrl` accepts: it points at the index
        // and the crlnumber file and sets the digest and how long the CRL is valid.
        Files.writeString(dir.resolve("ca.cnf"), "[ca]\ndefault_ca=d\n[d]\ndatabase=index.txt\ncrlnumber=crlnumber\n"
                + "default_md=sha256\ndefault_crl_days=30\n");
        Files.writeString(dir.resolve("crlnumber"), "01\n");
        // The CRL is generated from index.txt, so it lists only the "bad" certificate.
        openssl("ca", "-gencrl", "-config", "ca.cnf", "-keyfile", "ca.key", "-cert", "ca.crt", "-out", "crl.pem");
    }

    @AfterAll
    static void close() {
        sdk.SMSBA_CloseService(s);
    }

    /**
     * Runs openssl inside the temp directory with stderr merged into stdout. The output is read to
     * the end before waitFor, so a full pipe cannot stall the child process. The assertion fails
     * when the process times out or exits with a nonzero code, and its message holds the command
     * and the output.
     */
    static void openssl(String... args) throws Exception {
        List<String> cmd = new java.util.ArrayList<>(List.of("openssl"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0, cmd + ": " + out);
    }

    static byte[] file(String name) throws Exception {
        return Files.readAllBytes(dir.resolve(name));
    }

    @Test
    void deviceCertificates() throws Exception {
        byte[] sign = sdk.SMSBA_ExportCert(s, SmsPreResourceEnum.SMS_PRE_CERT_SIGN);
        byte[] wrap = sdk.SMSBA_ExportCert(s, SmsPreResourceEnum.SMS_PRE_CERT_WRAP);
        // the JDK reads no SM2 certificates; BouncyCastle's ASN.1 classes do
        Certificate x = Certificate.getInstance(wrap);
        // The public key read from the wrap certificate must equal the device's exported
        // encryption public key.
        assertArrayEquals(sdk.SMSBA_ExportPubkey(s, SmsAsymKeyUsage.SMS_ASYM_KEY_ENCRYPT), sdk.SMSBA_GetPubKeyFromCert(s, wrap));
        // The SDK is expected to give the serial as uppercase hex with no leading zeros, which is
        // the form BigInteger.toString(16) produces.
        assertEquals(x.getSerialNumber().getValue().toString(16).toUpperCase(), sdk.SMSBA_GetSnFromCert(s, wrap));
        assertEquals("CN=wrap,OU=cert-dev,O=SMS stand-in", sdk.SMSBA_GetDnFromCert(s, wrap));
        ValidDate d = sdk.SMSBA_GetValidDateFromCert(s, wrap);
        assertTrue(d.getBeginTime().compareTo(d.getEndTime()) < 0, d.getBeginTime() + " " + d.getEndTime());
        // With an empty CRL, the wrap certificate checks out against the sign certificate as its
        // issuer. An unrelated issuer such as the test CA makes the call throw rather than return
        // false.
        assertTrue(sdk.SMSBA_VerifyCert(s, wrap, sign, new byte[0]));
        assertThrows(HSMException.class, () -> sdk.SMSBA_VerifyCert(s, wrap, file("ca.crt"), new byte[0]));
        // verify a signature with the public key taken from the signing certificate
        byte[] data = new byte[64];
        Arrays.fill(data, (byte) 'a');
        HSMKeyHandle pri = sdk.SMSBA_GetPresetkeyHandle(s, SmsPreResourceEnum.SMS_PRE_KEY_SIGN_PRIKEY);
        byte[] sig = sdk.SMSBA_Signture(pri, data);
        // CERT_4_VERIFY takes the public key from the certificate passed in. The signature was
        // made with the preset signing private key, so only the sign certificate verifies it, and
        // the wrap certificate's key makes the call throw.
        assertTrue(sdk.SMSBA_Verify(s, sign, null, data, sig, VerifyTypeEnum.CERT_4_VERIFY));
        assertThrows(HSMException.class, () -> sdk.SMSBA_Verify(s, wrap, null, data, sig, VerifyTypeEnum.CERT_4_VERIFY));
    }

    @Test
    void chainAndCrl() throws Exception {
        byte[] crl = file("crl.pem");
        assertTrue(sdk.SMSBA_VerifyCert(s, file("good.crt"), file("ca.crt"), crl));
        HSMException e = assertThrows(HSMException.class, () -> sdk.SMSBA_VerifyCert(s, file("bad.crt"), file("ca.crt"), crl));
        assertTrue(e.getErrMsg().contains("revoked"), e.getErrMsg());
        // With an empty CRL no revocation check happens, so the revoked certificate still passes
        // the chain check.
        assertTrue(sdk.SMSBA_VerifyCert(s, file("bad.crt"), file("ca.crt"), new byte[0]));
    }

    @Test
    void ocspFromLoopbackResponder() throws Exception {
        // Port 0 lets the system choose a free port on the loopback address. Without an executor,
        // the server handles one exchange at a time, so the shared req.der and resp.der files are
        // not written by two requests at once.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            try {
                // The body of the POST is the DER OCSP request. openssl answers it from index.txt
                // and signs the answer with the CA key.
                Files.write(dir.resolve("req.der"), ex.getRequestBody().readAllBytes());
                openssl("ocsp", "-index", "index.txt", "-rsigner", "ca.crt", "-rkey", "ca.key", "-CA", "ca.crt",
                        "-reqin", "req.der", "-respout", "resp.der");
                byte[] resp = file("resp.der");
                ex.getResponseHeaders().set("Content-Type", "application/ocsp-response");
                ex.sendResponseHeaders(200, resp.length);
                ex.getResponseBody().write(resp);
            } catch (Exception e) {
                // On any failure the handler sends status 500 with no body (length -1), so the SDK
                // call sees an error and is not left waiting.
                ex.sendResponseHeaders(500, -1);
            }
            ex.close();
        });
        http.start();
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
            assertTrue(sdk.SMSBA_VerifyCertFromOCSP(s, url, file("good.crt"), file("ca.crt")));
            HSMException e = assertThrows(HSMException.class, () -> sdk.SMSBA_VerifyCertFromOCSP(s, url, file("bad.crt"), file("ca.crt")));
            assertTrue(e.getErrMsg().contains("revoked"), e.getErrMsg());
            // an answer checked against another issuer is refused
            byte[] other = sdk.SMSBA_ExportCert(s, SmsPreResourceEnum.SMS_PRE_CERT_SIGN);
            // The good certificate is checked with the device's sign certificate given as its
            // issuer. The responder's answer does not match that issuer, so the call must throw.
            assertThrows(HSMException.class, () -> sdk.SMSBA_VerifyCertFromOCSP(s, url, file("good.crt"), other));
        } finally {
            // The server is stopped with no delay even when an assertion fails, so its port is
            // released.
            http.stop(0);
        }
    }
}
