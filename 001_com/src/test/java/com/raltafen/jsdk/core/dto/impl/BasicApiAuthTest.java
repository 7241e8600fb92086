/*
 * Runs the mutual-authentication handshake between two services, a client and a server, then uses
 * the resulting contexts as a secure channel. Messages pass in a fixed order: client hello, then
 * server hello from the client's data, client finish from the server's data, server finish, and
 * finally the client's verify of the server finish. The second test checks that changed or
 * mismatched messages are refused.
 */
package com.raltafen.jsdk.core.dto.impl;

import com.raltafen.jsdk.core.exp.HSMException;
import com.raltafen.jsdk.core.params.ContextWithData;
import com.raltafen.jsdk.core.params.HSMContext;
import com.raltafen.jsdk.core.params.HSMService;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

/** Mutual authentication and the secure channel through BasicApiSdkImpl against the C stand-in. */
class BasicApiAuthTest {
    static BasicApiSdkImpl sdk = BasicApiSdkImpl.getInstance();

    @Test
    void mutualAuthenticationAndChannel() {
        HSMService cs = sdk.SMSBA_OpenService("auth-client"), ss = sdk.SMSBA_OpenService("auth-server");
        ContextWithData ch = sdk.SMSBA_Client_Auth_Hello(cs);
        ContextWithData sh = sdk.SMSBA_Server_Auth_Hello(ss, ch.getpData());
        HSMContext client = ch.getPhContext(), server = sh.getPhContext();
        byte[] cf = sdk.SMSBA_Client_Auth_Finish(client, sh.getpData());
        byte[] sf = sdk.SMSBA_Server_Auth_Finish(server, cf);
        assertTrue(sdk.SMSBA_Client_Auth_Verify(client, sf));

        byte[] msg = "over the secure channel".getBytes(StandardCharsets.UTF_8);
        // After the handshake both contexts must agree: a client MAC verifies on the server, and
        // data encrypted by either side decrypts on the other.
        byte[] mac = sdk.SMSBA_Auth_Hmac(client, msg);
        assertTrue(sdk.SMSBA_Auth_Hmac_Verify(server, msg, mac));
        assertArrayEquals(msg, sdk.SMSBA_Auth_Decrypt(server, sdk.SMSBA_Auth_Encrypt(client, msg)));
        assertArrayEquals(msg, sdk.SMSBA_Auth_Decrypt(client, sdk.SMSBA_Auth_Encrypt(server, msg)));
        mac[0] ^= 1;
        // A changed MAC makes verification throw rather than return false, and a destroyed context
        // can no longer be used.
        assertThrows(HSMException.class, () -> sdk.SMSBA_Auth_Hmac_Verify(server, msg, mac));
        sdk.SMSBA_Auth_Destroy(client);
        sdk.SMSBA_Auth_Destroy(server);
        assertThrows(HSMException.class, () -> sdk.SMSBA_Auth_Hmac(client, msg));
        sdk.SMSBA_CloseService(cs);
        sdk.SMSBA_CloseService(ss);
    }

    @Test
    void tamperedHandshakeIsRefused() {
        HSMService cs = sdk.SMSBA_OpenService("auth-client"), ss = sdk.SMSBA_OpenService("auth-server");
        ContextWithData ch = sdk.SMSBA_Client_Auth_Hello(cs);
        ContextWithData sh = sdk.SMSBA_Server_Auth_Hello(ss, ch.getpData());
        byte[] forged = sh.getpData().clone();
        forged[0] ^= 1;                                  // server random changed in transit
        assertThrows(HSMException.class, () -> sdk.SMSBA_Client_Auth_Finish(ch.getPhContext(), forged));
        // a second client's finish doesn't fit this server's handshake
        ContextWithData ch2 = sdk.SMSBA_Client_Auth_Hello(cs);
        byte[] cf2 = sdk.SMSBA_Client_Auth_Finish(ch2.getPhContext(), sdk.SMSBA_Server_Auth_Hello(ss, ch2.getpData()).getpData());
        // The first server context rejects a finish from the second client's handshake, and a
        // server context whose handshake never finished cannot encrypt.
        assertThrows(HSMException.class, () -> sdk.SMSBA_Server_Auth_Finish(sh.getPhContext(), cf2));
        assertThrows(HSMException.class, () -> sdk.SMSBA_Auth_Encrypt(sh.getPhContext(), new byte[1]));
        sdk.SMSBA_CloseService(cs);
        sdk.SMSBA_CloseService(ss);
    }
}
