/*
 * Starts one MarsHost in a temporary home before all tests and stops it after, then checks it end
 * to end over real sockets. One port takes mars long-link frames, raw HTTP and an XMPP stream
 * alike. Login tokens are kept in Redis and are usable from a new link. Chat, IQ and presence are
 * routed between two logged-in clients. A second HTTP port uses the path to name the command. All
 * tests share the single host, so each uses its own login ids (p, t, c, i, h prefixes) to keep
 * sessions apart.
 */
package examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.protobuf.ByteString;
import com.zalmevel.mars.proto.MessagePro;
import com.zalmevel.mars.server.MarsClientUser;
import com.zalmevel.mars.server.MarsXmppTool;

import redis.clients.jedis.Jedis;

/** Jobs 1-5 of the mars bridge through examples.MarsHost (needs Redis on 127.0.0.1:16379, .ci/redis.sh). */
class MarsHostTest {
	@TempDir
	static Path home;
	static MarsHost host;

	@BeforeAll
	static void start() throws Exception {
		// The sources below are resolved against the working directory, so the tests must run
		// where 001_com is a sibling; a missing file makes Files.copy throw and every test fails
		// in setup.
		Files.createDirectories(home.resolve("conf"));
		Files.copy(Paths.get("../001_com/conf/mars.properties"), home.resolve("conf/mars.properties"));
		Files.copy(Paths.get("../001_com/redis/standalone/conf/cache.properties"), home.resolve("conf/cache.properties"));
		// Neither port is fixed here; the tests always read the bound ports back through port()
		// and httpPort().
		host = MarsHost.start(0, 0, home.toString());
	}

	@AfterAll
	static void stop() throws Exception {
		host.stop();
	}

	/**
	 * Opens a long link and logs in on it; the caller owns the returned client and must close it,
	 * which every test does with try-with-resources.
	 */
	static MarsClient login(String loginId, int compressType, int encryptType) throws Exception {
		MarsClient client = new MarsClient(host.port());
		client.login(loginId, compressType, encryptType, loginId + "-key");
		return client;
	}

	/**
	 * No from is set here; the assertions on getFrom() show that the server fills it in with the
	 * sender's login id.
	 */
	static ByteString chat(String to, String content) {
		return MessagePro.Message.newBuilder().setType(MessagePro.Message.Type.chat).setTo(to)
				.setBody(MessagePro.Body.newBuilder().setContent(content)).build().toByteString();
	}

	/**
	 * The same coding a long-link client uses, but with no link: the LoginRequest rides as reqBody
	 * of a Request, coded with a fresh MarsClientUser, and the HTTP tests post these bytes as the
	 * body.
	 */
	static byte[] loginBody(String loginId) {
		MessagePro.LoginRequest login = MessagePro.LoginRequest.newBuilder().setLoginId(loginId).build();
		return MarsClient.encode(new MarsClientUser(), MessagePro.Request.newBuilder().setReqBody(login.toByteString()).build().toByteArray());
	}

	/**
	 * Inverse of loginBody: decodes the raw reply bytes with a fresh MarsClientUser, parses the
	 * Response and keeps only its respBody.
	 */
	static ByteString respBody(byte[] coded) throws Exception {
		return MessagePro.Response.parseFrom(MarsXmppTool.decodeReceiveBody(new MarsClientUser(), coded)).getRespBody();
	}

	@Test
	void onePortTellsLongLinkHttpAndXmppApart() throws Exception {
		// Nothing is asserted inside; login() returning without an exception is the check, and
		// closing ends the link before the next protocol is tried on the same port.
		try (MarsClient mars = login("p1@localhost", 0, 0)) {
			// the login reply frame came back with a token
		}
		// Plain HTTP written by hand to the long-link port, so the server must tell it apart from
		// the frames sent above.
		try (Socket http = new Socket("127.0.0.1", host.port())) {
			byte[] body = loginBody("p2@localhost");
			OutputStream out = http.getOutputStream();
			// ISO-8859-1 maps each char to one byte, so Content-Length counts exactly the body
			// bytes written next.
			out.write(("POST /mars/api/login HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: " + body.length + "\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
			// readAllBytes blocks until the server closes the socket, and this socket has no
			// timeout, so the test passes only if the server closes after one reply.
			String reply = new String(http.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
			assertTrue(reply.startsWith("HTTP/1.1 200 OK\r\n"), reply);
			// Decoding the whole reply as ISO-8859-1 and back keeps every byte of the binary body,
			// which UTF-8 would not; the body starts 4 chars after the first blank line.
			byte[] coded = reply.substring(reply.indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.ISO_8859_1);
			// The login reply's respBody is the token, 32 bytes long.
			assertEquals(32, respBody(coded).size());
		}
		try (Socket xmpp = new Socket("127.0.0.1", host.port())) {
			// Without a timeout, a server that never answers the stream header would hang the
			// test; with it, read throws after 5 seconds.
			xmpp.setSoTimeout(5000);
			xmpp.getOutputStream().write("<stream:stream to='localhost' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>"
					.getBytes(StandardCharsets.UTF_8));
			byte[] buf = new byte[512];
			// Only the first chunk read is checked, up to 512 bytes; if the server closes at once,
			// read returns -1 and the String constructor throws.
			String reply = new String(buf, 0, xmpp.getInputStream().read(buf), StandardCharsets.UTF_8);
			assertTrue(reply.contains("<stream:stream xmlns='jabber:client'"), reply);
		}
	}

	@Test
	void loginTokenIsCachedInRedisAndReadBack() throws Exception {
		// alice opens a link without logging in so that her login() below hands back the token;
		// bob logs in through the helper so he is online to receive.
		try (MarsClient alice = new MarsClient(host.port()); MarsClient bob = login("t2@localhost", 0, 0);
				Jedis jedis = new Jedis("127.0.0.1", 16379)) {
			String token = alice.login("t1@localhost", 0, 0, "k");
			jedis.auth("pw");
			assertNotNull(jedis.get("MARS_ACCESSTOKEN_" + token));
			// ttl gives -1 for a key without expiry and -2 for a missing key, so this also fails
			// if the token was stored without a lifetime.
			assertTrue(jedis.ttl("MARS_ACCESSTOKEN_" + token) > 86000);
			// This link never logs in; it only sets the token, so the from check below shows that
			// the token alone identifies the sender.
			try (MarsClient again = new MarsClient(host.port())) {
				again.setAccessToken(token);
				again.send(MarsClient.MESSAGE, chat("t2@localhost", "by token"));
				MessagePro.Message got = MessagePro.Message.parseFrom(bob.read().respBody);
				assertEquals("t1@localhost", got.getFrom());
				assertEquals("by token", got.getBody().getContent());
			}
		}
	}

	@Test
	void chatReachesTheOtherClientGzippedAndEncrypted() throws Exception {
		// Each side picks its own codings at login: alice sends with compress 1 and encrypt 1, bob
		// receives with compress 1 and encrypt 2.
		try (MarsClient alice = login("c1@localhost", 1, 1); MarsClient bob = login("c2@localhost", 1, 2)) {
			// 400 identical chars compress well, which gives the size check below its meaning.
			String text = "x".repeat(400);
			alice.send(MarsClient.MESSAGE, chat("c2@localhost", text));
			MarsClient.Frame f = bob.read();
			// A message the server pushes arrives as 2001 with seq 0, tied to no request of bob's.
			assertEquals(2001, f.cmdId);
			assertEquals(0, f.seq);
			// Bytes 2 and 3 of the raw body hold the compress and encrypt types, and they match
			// bob's choice at login (1, 2), not alice's (1, 1).
			assertEquals(1, f.rawBody[2]);
			assertEquals(2, f.rawBody[3]);
			// Uncompressed, the 400-char text alone would exceed 300 bytes, so this shows the body
			// really was compressed.
			assertTrue(f.rawBody.length < 300);
			MessagePro.Message got = MessagePro.Message.parseFrom(f.respBody);
			assertEquals(MessagePro.Message.Type.chat, got.getType());
			assertEquals("c1@localhost", got.getFrom());
			assertEquals(text, got.getBody().getContent());
		}
	}

	@Test
	void iqReplyCarriesTheRequestSeqAndPresenceIsRouted() throws Exception {
		try (MarsClient alice = login("i1@localhost", 0, 1); MarsClient bob = login("i2@localhost", 0, 0)) {
			// send returns the seq of the frame it wrote; it is kept to match the reply.
			int seq = alice.send(MarsClient.IQ, MessagePro.IQ.newBuilder().setType(MessagePro.IQ.Type.get)
					.setTo("i2@localhost").setMsgId("q1").setXmlns("jabber:iq:version").build().toByteString());
			MarsClient.Frame req = bob.read();
			// The forwarded IQ reaches bob as 3001, with from set to alice.
			assertEquals(3001, req.cmdId);
			MessagePro.IQ got = MessagePro.IQ.parseFrom(req.respBody);
			assertEquals("i1@localhost", got.getFrom());
			assertEquals("jabber:iq:version", got.getXmlns());
			// bob answers with a result for the same msgId without knowing alice's seq; routing it
			// back is left to the server.
			bob.send(MarsClient.IQ, MessagePro.IQ.newBuilder().setType(MessagePro.IQ.Type.result)
					.setTo("i1@localhost").setMsgId("q1").build().toByteString());
			MarsClient.Frame rep = alice.read();
			// The reply reaches alice as 3000 carrying her own request seq, so the server matched
			// the result to her get.
			assertEquals(seq, rep.seq);
			assertEquals(3000, rep.cmdId);
			assertEquals(MessagePro.IQ.Type.result, MessagePro.IQ.parseFrom(rep.respBody).getType());

			alice.send(MarsClient.PRESENCE, MessagePro.Presence.newBuilder().setType(MessagePro.Presence.Type.subscribe)
					.setTo("i2@localhost").build().toByteString());
			MarsClient.Frame p = bob.read();
			// Presence is pushed as 4001 with the sender filled in, like chat and IQ.
			assertEquals(4001, p.cmdId);
			MessagePro.Presence presence = MessagePro.Presence.parseFrom(p.respBody);
			assertEquals(MessagePro.Presence.Type.subscribe, presence.getType());
			assertEquals("i1@localhost", presence.getFrom());
		}
	}

	/**
	 * The HTTP API is on httpPort(), not the long-link port; the body is written at once, and
	 * getResponseCode() later sends the request and waits for the answer.
	 */
	static HttpURLConnection post(String cgi, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + host.httpPort() + "/mars/api/" + cgi).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.getOutputStream().write(body);
		return c;
	}

	@Test
	void httpApiMapsCgiToCmdId() throws Exception {
		// HTTP login returns the token the same way the long link does, inside respBody, read here
		// as UTF-8 text.
		HttpURLConnection login = post("login", loginBody("h1@localhost"));
		assertEquals(200, login.getResponseCode());
		String token;
		try (InputStream in = login.getInputStream()) {
			token = respBody(in.readAllBytes()).toStringUtf8();
		}
		try (MarsClient bob = login("h2@localhost", 0, 0)) {
			// The token travels in the Request's accesstoken field; with no link or session behind
			// it, the token alone says who sends.
			byte[] req = MarsClient.encode(new MarsClientUser(), MessagePro.Request.newBuilder()
					.setReqBody(chat("h2@localhost", "over http")).setAccesstoken(token).build().toByteArray());
			HttpURLConnection message = post("message", req);
			assertEquals(200, message.getResponseCode());
			try (InputStream in = message.getInputStream()) {
				// The HTTP reply echoes the message with from filled in, while bob also gets it
				// pushed on his long link.
				assertEquals("h1@localhost", MessagePro.Message.parseFrom(respBody(in.readAllBytes())).getFrom());
			}
			MessagePro.Message got = MessagePro.Message.parseFrom(bob.read().respBody);
			assertEquals("h1@localhost", got.getFrom());
			assertEquals("over http", got.getBody().getContent());
		}
		// An unknown cgi name gets 404, and the server's error page comes back as the body.
		HttpURLConnection unknown = post("nothing", new byte[] {1});
		assertEquals(404, unknown.getResponseCode());
		// HttpURLConnection throws from getInputStream on a 404, so the body has to be read
		// through getErrorStream.
		try (InputStream in = unknown.getErrorStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Example Message Server"));
		}
	}
}
