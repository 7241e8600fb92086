/*
 * Hosts the server side of the mars bridge on 127.0.0.1. start points JiveGlobals at the home
 * directory and registers this object as MarsMsgHandler's PacketRouter. It then binds a MINA
 * acceptor whose Decoder, Encoder and Handler delegate to MarsService, and starts Jetty with the
 * handlers that MarsService adds. Incoming bytes pass through Decoder to Handler, which hands mars
 * messages to MarsService. Packets the bridge routes back arrive through route, which writes them
 * to the sessions logged in as the recipient, where Encoder wraps them through MarsService.
 */
package examples;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerList;
import org.jivesoftware.openfire.PacketRouter;
import org.jivesoftware.util.JiveGlobals;
import org.xmpp.packet.IQ;
import org.xmpp.packet.Message;
import org.xmpp.packet.Packet;
import org.xmpp.packet.Presence;

import com.zalmevel.mars.server.MarsClientUser;
import com.zalmevel.mars.server.MarsMsgHandler;
import com.zalmevel.mars.server.MarsService;

/**
 * The XMPP host's part for the mars bridge (com.zalmevel.mars.server), on loopback: a MINA
 * acceptor whose codec and handler call MarsService's hooks, a Jetty server with its /mars/api
 * handler, and a PacketRouter that writes a packet to the mars session logged in as its "to".
 * Of XMPP itself it only answers a stream opening with a stream header.
 * <p>
 * Usage: MarsHost &lt;port&gt; &lt;httpPort&gt; &lt;jiveHome&gt; (jiveHome holds conf/mars.properties and
 * conf/cache.properties; port 0 takes a free one).
 */
public class MarsHost implements PacketRouter {
	/**
	 * Shared by start, port, route and stop; route walks this acceptor's managed sessions.
	 */
	private final NioSocketAcceptor acceptor = new NioSocketAcceptor();
	private final Server jetty = new Server();

	public static void main(String[] args) throws Exception {
		MarsHost host = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2]);
		System.out.println("mars enabled: " + MarsService.isMarsEnabled());
		System.out.println("long link, HTTP and XMPP on 127.0.0.1:" + host.port());
		System.out.println("HTTP API on http://127.0.0.1:" + host.httpPort() + "/mars/api/<cgi>");
	}

	public static MarsHost start(int port, int httpPort, String jiveHome) throws Exception {
		// Set first, so every later step runs with the home directory in place.
		JiveGlobals.setHomeDirectory(jiveHome);
		MarsHost host = new MarsHost();
		// Registered before the acceptor binds, so the router is in place before any session can
		// send.
		MarsMsgHandler.setPacketRouter(host);
		host.acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new Encoder(), new Decoder()));
		host.acceptor.setHandler(new Handler());
		// With port 0 the OS picks a free port, which port() then reports.
		host.acceptor.bind(new InetSocketAddress("127.0.0.1", port));
		ServerConnector connector = new ServerConnector(host.jetty);
		connector.setHost("127.0.0.1");
		connector.setPort(httpPort);
		host.jetty.addConnector(connector);
		HandlerList handlers = new HandlerList();
		MarsService.createMarsHttpHandler(handlers);
		host.jetty.setHandler(handlers);
		host.jetty.start();
		return host;
	}

	public int port() {
		// Reads the bound address, so with port 0 this gives the port actually chosen.
		return acceptor.getLocalAddress().getPort();
	}

	public int httpPort() {
		// start adds only one connector, so index 0 is that connector; getLocalPort gives the real
		// port when httpPort was 0.
		return ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	public void stop() throws Exception {
		acceptor.dispose();
		jetty.stop();
	}

	@Override
	public void route(Packet packet) {
		// Bare JIDs are compared, so a resource in the to address doesn't stop delivery; a packet
		// without a to reaches no session.
		String to = packet.getTo() == null ? null : packet.getTo().toBareJID();
		// Every matching session receives the packet, so a login id with several long-link
		// sessions gets it on each one.
		for (IoSession session : acceptor.getManagedSessions().values()) {
			MarsClientUser user = MarsService.getMarsClientUser(session);
			if (MarsService.isMarsLongClient(session) && user != null && to != null && to.equals(user.getLoginId())) {
				session.write(packet);
			}
		}
	}

	@Override
	public void route(IQ packet) {
		// The typed overloads all funnel into the generic route.
		route((Packet) packet);
	}

	@Override
	public void route(Message packet) {
		route((Packet) packet);
	}

	@Override
	public void route(Presence packet) {
		route((Packet) packet);
	}

	/** Mars long link and HTTP go to MarsService; the rest is handed on as XMPP text. */
	static class Decoder extends CumulativeProtocolDecoder {
		@Override
		protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
			// Remembered so the decoder can tell whether filter consumed anything.
			int start = in.position();
			// Returning true makes the cumulative decoder call doDecode again on the remaining
			// bytes; returning false keeps any rest buffered until more data arrives.
			if (MarsService.filter(session, in, out)) {
				// Only ask again while something was consumed and more is left.
				return in.position() > start && in.hasRemaining();
			}
			// Anything MarsService doesn't take is drained in full and passed on as one UTF-8
			// string, and returning false then waits for the next read.
			byte[] xml = new byte[in.remaining()];
			in.get(xml);
			out.write(new String(xml, StandardCharsets.UTF_8));
			return false;
		}
	}

	static class Encoder extends ProtocolEncoderAdapter {
		@Override
		public void encode(IoSession session, Object message, ProtocolEncoderOutput out) {
			// Starts at 256 bytes and grows as MarsService writes; flip sets the limit to what was
			// written and the position to 0, so only that part is sent.
			IoBuffer buffer = IoBuffer.allocate(256).setAutoExpand(true);
			MarsService.wrapSendMsgBuffer(session, buffer, message);
			buffer.flip();
			out.write(buffer);
		}
	}

	static class Handler extends IoHandlerAdapter {
		@Override
		public void sessionCreated(IoSession session) {
			// Prepares the mars state of every new session before any of its bytes are decoded.
			MarsService.initMarsIoSession(session);
		}

		@Override
		public void messageReceived(IoSession session, Object message) {
			// Non-strings come from MarsService's filter; strings are XMPP text, and only text
			// containing a stream opening gets a reply, while other text is dropped.
			if (!(message instanceof String)) {
				MarsService.messageReceivedHandler(session, message);
			} else if (((String) message).contains("<stream:stream")) {
				// The stream id is the MINA session id.
				session.write("<?xml version='1.0'?><stream:stream xmlns='jabber:client'"
						+ " xmlns:stream='http://etherx.jabber.org/streams' from='localhost' id='"
						+ session.getId() + "' version='1.0'>");
			}
		}

		@Override
		public void exceptionCaught(IoSession session, Throwable cause) {
			System.err.println("session " + session.getId() + ": " + cause);
			// Any exception ends the session at once, without waiting for pending writes.
			session.close(true);
		}
	}
}
