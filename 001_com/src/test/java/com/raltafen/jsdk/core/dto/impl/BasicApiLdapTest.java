/*
 * Tests reading certificates from LDAP through BasicApiSdkImpl. The server is an slapd started on
 * a free loopback port and filled offline with slapadd from a generated LDIF. startSlapd first
 * exports one certificate each from two named services, writes slapd.conf and data.ldif into the
 * temp directory, loads them, starts slapd and waits until its port accepts connections. The test
 * then fetches and lists certificates by cn under BASE, and stopSlapd ends the server process.
 */
package com.raltafen.jsdk.core.dto.impl;

import com.raltafen.jsdk.core.exp.HSMException;
import com.raltafen.jsdk.core.params.HSMService;
import com.raltafen.jsdk.core.params.SmsPreResourceEnum;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Certificates from LDAP through BasicApiSdkImpl: Debian's slapd on a loopback port, holding two devices' certificates. */
class BasicApiLdapTest {
    static BasicApiSdkImpl sdk = BasicApiSdkImpl.getInstance();
    /**
     * BASE is the entry that holds one inetOrgPerson entry per cn. ADMIN is the rootdn, and its
     * password "secret" is set in slapd.conf.
     */
    static final String BASE = "ou=certs,dc=example,dc=test", ADMIN = "cn=admin,dc=example,dc=test";
    static byte[] alice, bob;
    static String url;
    static Process slapd;
    @TempDir
    static Path dir;

    @BeforeAll
    static void startSlapd() throws Exception {
        // The two services are needed only to export their certificates, so they are closed again
        // before slapd starts.
        HSMService a = sdk.SMSBA_OpenService("ldap-alice"), b = sdk.SMSBA_OpenService("ldap-bob");
        alice = sdk.SMSBA_ExportCert(a, SmsPreResourceEnum.SMS_PRE_CERT_SIGN);
        bob = sdk.SMSBA_ExportCert(b, SmsPreResourceEnum.SMS_PRE_CERT_WRAP);
        sdk.SMSBA_CloseService(a);
        sdk.SMSBA_CloseService(b);
        // The mdb database directory must exist before slapadd runs.
        Files.createDirectory(dir.resolve("db"));
        // The three schemas define inetOrgPerson and userCertificate. The rootdn/rootpw pair is
        // the only account with a password, which is why the wrong password below is refused.
        Files.writeString(dir.resolve("slapd.conf"), String.join("\n",
                "include /etc/ldap/schema/core.schema", "include /etc/ldap/schema/cosine.schema",
                "include /etc/ldap/schema/inetorgperson.schema", "modulepath /usr/lib/ldap", "moduleload back_mdb",
                "pidfile " + dir.resolve("slapd.pid"), "database mdb", "suffix \"dc=example,dc=test\"",
                "rootdn \"" + ADMIN + "\"", "rootpw secret", "directory " + dir.resolve("db"), ""));
        // Entries are in parent-first order (the domain, then ou=certs, then the people), as
        // slapadd needs. carol has no certificate.
        Files.writeString(dir.resolve("data.ldif"), String.join("\n",
                "dn: dc=example,dc=test", "objectClass: dcObject", "objectClass: organization", "o: test", "dc: example", "",
                "dn: " + BASE, "objectClass: organizationalUnit", "ou: certs", "",
                person("alice", alice), person("bob", bob), person("carol", null)));
        // slapadd writes to the database offline, so it must finish before slapd opens the same
        // directory.
        run("/usr/sbin/slapadd", "-f", dir.resolve("slapd.conf").toString(), "-l", dir.resolve("data.ldif").toString());
        int port;
        // Binds port 0 to get a free port and closes the socket at once, so slapd can listen on
        // the same port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        url = "ldap://127.0.0.1:" + port;
        // "-d 0" keeps slapd in the foreground, so destroy() in stopSlapd can end it. Its output
        // goes to slapd.log, which the startup check below prints on failure.
        slapd = new ProcessBuilder("/usr/sbin/slapd", "-f", dir.resolve("slapd.conf").toString(), "-h", url + "/", "-d", "0")
                .redirectErrorStream(true).redirectOutput(dir.resolve("slapd.log").toFile()).start();
        // Tries to connect every 100 ms for about 10 seconds. The setup fails early if slapd exits
        // in that time, and the message includes its log.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                assertTrue(i < 100 && slapd.isAlive(), "slapd did not start: " + Files.readString(dir.resolve("slapd.log")));
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopSlapd() throws Exception {
        // slapd is null when setup failed before the process started.
        if (slapd != null) {
            slapd.destroy();
            slapd.waitFor(10, TimeUnit.SECONDS);
        }
    }

    static String person(String cn, byte[] cert) {
        // The double colon after the attribute name marks a base64 value in LDIF. The ";binary"
        // option stores the DER bytes as they are. A trailing blank line ends each entry.
        return "dn: cn=" + cn + "," + BASE + "\nobjectClass: inetOrgPerson\ncn: " + cn + "\nsn: " + cn + "\n"
                + (cert == null ? "" : "userCertificate;binary:: " + Base64.getEncoder().encodeToString(cert) + "\n") + "\n";
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0, String.join(" ", cmd) + ": " + out);
    }

    @Test
    void getAndEnumerateCertificates() throws Exception {
        assertArrayEquals(alice, sdk.SMSBA_GetCertFromLDAP(url, ADMIN, "secret", BASE, "alice"));
        // Empty DN and password give an anonymous bind, and it can still read bob's certificate.
        assertArrayEquals(bob, sdk.SMSBA_GetCertFromLDAP(url, "", "", BASE, "bob"));
        // Only entries that have a certificate are listed, so carol is missing. The list is sorted
        // because the server does not fix the order.
        assertEquals(List.of("alice", "bob"), sdk.SMSBA_EnumCertFromLDAP(url, ADMIN, "secret", BASE).stream().sorted().toList());
        assertThrows(HSMException.class, () -> sdk.SMSBA_GetCertFromLDAP(url, ADMIN, "secret", BASE, "carol"));
        assertThrows(HSMException.class, () -> sdk.SMSBA_GetCertFromLDAP(url, ADMIN, "wrong", BASE, "alice"));
        assertThrows(HSMException.class, () -> sdk.SMSBA_EnumCertFromLDAP(url, ADMIN, "secret", "ou=none,dc=example,dc=test"));
    }
}
