/*
 * Checks two host-facing extension points in one test. The first is a group provider built from
 * the LDAP class, used with a JIDplus member. The second is IoFilterImpl placed at the head of a
 * MINA acceptor's filter chain. The filter writes its trace lines to System.err, so the test swaps
 * in an in-memory stream, drives a real loopback connection, and polls that stream through waitFor
 * until the expected session events appear. The stream must be swapped before bind and restored in
 * the finally block, or output from other code would be captured or lost.
 */
package org.jivesoftware.openfire;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.jivesoftware.openfire.group.GroupProvider;
import org.jivesoftware.openfire.group.JIDplus;
import org.jivesoftware.openfire.ldap.LdapGroupProvider;
import org.jivesoftware.openfire.spi.IoFilterImpl;
import org.junit.jupiter.api.Test;

/** Job 8: the plug-in points as a host calls them. */
class PluginPointsTest {

    @Test
    void groupProviderJidPlusAndFilterInMinaChain() throws Exception {
        GroupProvider groups = new LdapGroupProvider();
        JIDplus jid = new JIDplus("alice", "example.org", null, 1700000000000L, false);
        // The bulk addMembers call must return normally, while the single-member addMember below
        // must throw UnsupportedOperationException; the group count stays 0 either way.
        groups.addMembers("staff", Collections.singletonList(jid), true, jid.getLasttime());
        assertEquals("alice@example.org", jid.toBareJID());
        assertEquals(1700000000000L, jid.getLasttime());
        assertEquals(0, groups.getGroupCount());
        assertTrue(groups.isReadOnly());
        assertTrue(groups.getSharedGroupNames().isEmpty());
        assertThrows(UnsupportedOperationException.class, () -> groups.addMember("staff", jid, false, 1L));

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        NioSocketAcceptor acceptor = new NioSocketAcceptor();
        BlockingQueue<String> handled = new ArrayBlockingQueue<>(8);
        System.setErr(new PrintStream(log, true));
        try {
            // Port 0 lets the system pick a free loopback port; the client reads it back from
            // getLocalAddress after bind.
            acceptor.setDefaultLocalAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            acceptor.getFilterChain().addFirst("ioFilterImpl", new IoFilterImpl());
            acceptor.setHandler(new IoHandlerAdapter() {
                @Override
                public void messageReceived(IoSession session, Object message) {
                    // Records the hex dump of each buffer that gets past the filter; the queue
                    // holds up to 8 entries.
                    handled.add(((IoBuffer) message).getHexDump());
                }
            });
            acceptor.bind();
            try (Socket client = new Socket(InetAddress.getLoopbackAddress(), acceptor.getLocalAddress().getPort())) {
                client.getOutputStream().write(new byte[] {'<', 'm', '/', '>'});
                waitFor(log, "messageReceived()");
                // the filter hands the message on to the handler
                assertEquals("3C 6D 2F 3E", handled.poll(5, TimeUnit.SECONDS));
            }
            // Closing the client socket at the end of the try-with-resources is what raises
            // sessionClosed on the acceptor side.
            waitFor(log, "sessionClosed()");
        } finally {
            System.setErr(err);
            // dispose(true) waits for the acceptor's threads to end before the captured log is
            // read.
            acceptor.dispose(true);
        }
        String text = log.toString();
        assertTrue(text.contains("IoFilterImpl,sessionOpened()"), text);
        // the received message itself stays out of the log
        assertFalse(text.contains("3C 6D 2F 3E"), text);
    }

    /**
     * Polls the captured log every 50 ms, up to 100 times (about 5 seconds), for "IoFilterImpl,"
     * followed by the event name. If it never shows up, the test fails with the whole log as the
     * message.
     */
    private static void waitFor(ByteArrayOutputStream log, String event) throws InterruptedException {
        for (int i = 0; i < 100 && !log.toString().contains("IoFilterImpl," + event); i++) {
            Thread.sleep(50);
        }
        assertTrue(log.toString().contains("IoFilterImpl," + event), log.toString());
    }
}
