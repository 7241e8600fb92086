/*
 * Tests MarsService.filter's protocol detection on MINA sessions, and MarsXmppTool's conversion
 * between XMPP packets and Mars protobuf messages. A copy of conf/mars.properties is placed in a
 * temporary Jive home once, before all tests. Each session comes from session(), which runs
 * initMarsIoSession on a DummySession. filter then classifies the session from its first bytes as
 * Mars long-link, HTTP or XMPP, and writes whole decoded messages into Out.
 */
package com.zalmevel.mars.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter.NextFilter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.jivesoftware.util.JiveGlobals;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xmpp.packet.Message;
import org.xmpp.packet.Presence;

import com.zalmevel.mars.proto.MessagePro;
import com.zalmevel.mars.server.http.HttpRequestMessage;

class MarsServiceTest {
	@TempDir
	static Path home;

	@BeforeAll
	static void config() throws Exception {
		Files.createDirectories(home.resolve("conf"));
		Files.copy(Paths.get("conf/mars.properties"), home.resolve("conf/mars.properties"));
		JiveGlobals.setHomeDirectory(home.toString());
	}

	/**
	 * Collects decoded messages in arrival order; flush does nothing because nothing is passed on.
	 */
	static class Out implements ProtocolDecoderOutput {
		final List<Object> messages = new ArrayList<Object>();

		public void write(Object message) {
			messages.add(message);
		}

		public void flush(NextFilter nextFilter, IoSession session) {
		}
	}

	static IoSession session() {
		IoSession session = new DummySession();
		MarsService.initMarsIoSession(session);
		return session;
	}

	@Test
	void filterWaitsForWholeHeadsAndFrames() throws Exception {
		Out out = new Out();
		IoSession mars = session();
		IoBuffer frame = IoBuffer.allocate(25);
		// Five 4-byte ints and a 5-byte body fill the 25 bytes; the asserts below show the third
		// int is cmdId and the fourth is seq, and the fifth equals the body length.
		frame.putInt(20).putInt(200).putInt(2000).putInt(9).putInt(5).put("hello".getBytes(StandardCharsets.US_ASCII)).flip();
		// Seven bytes are less than a full head: filter returns true but sets no client type yet.
		assertTrue(MarsService.filter(mars, IoBuffer.wrap(frame.array(), 0, 7), out));
		assertNull(mars.getAttribute(MarsService.CLIENTTYPE));
		// 22 bytes hold the 20-byte head but not the whole body: the session is marked Mars
		// long-link, yet nothing is emitted.
		assertTrue(MarsService.filter(mars, IoBuffer.wrap(frame.array(), 0, 22), out));
		assertTrue(MarsService.isMarsLongClient(mars));
		assertTrue(out.messages.isEmpty());
		// The complete 25-byte frame yields exactly one MarsMessage.
		MarsService.filter(mars, frame, out);
		MarsMessage m = (MarsMessage) out.messages.get(0);
		assertEquals(2000, m.getCmdId());
		assertEquals(9, m.getSeq());
		assertEquals("hello", new String(m.getBody(), StandardCharsets.US_ASCII));

		IoSession http = session();
		out.messages.clear();
		// Content-Length 0 makes the request complete at the blank line after the headers.
		MarsService.filter(http, IoBuffer.wrap("POST /mars/api/login HTTP/1.1\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII)), out);
		assertTrue(MarsService.isHtttpClient(http));
		assertEquals("/mars/api/login", ((HttpRequestMessage) out.messages.get(0)).getRequestUri());
		// a lower-case header name and a blank line inside the body
		out.messages.clear();
		// The header name is matched in lower case, and the body is cut by its length, 8 bytes,
		// not at the first blank line.
		MarsService.filter(session(), IoBuffer.wrap("POST /mars/api/send HTTP/1.1\r\ncontent-length: 8\r\n\r\nab\r\n\r\ncd".getBytes(StandardCharsets.US_ASCII)), out);
		assertEquals("ab\r\n\r\ncd", new String(((HttpRequestMessage) out.messages.get(0)).getBody(), StandardCharsets.US_ASCII));

		IoSession xmpp = session();
		// An XMPP stream start makes filter return false and mark the session as XMPP.
		assertEquals(false, MarsService.filter(xmpp, IoBuffer.wrap("<stream:stream>".getBytes(StandardCharsets.US_ASCII)), out));
		assertTrue(MarsService.isXmppClient(xmpp));
	}

	@Test
	void packetsWithoutIdOrTypeKeepTheirBody() throws Exception {
		MarsClientUser user = new MarsClientUser();
		Message message = new Message();
		message.setTo("bob@localhost");
		message.setBody("{\"content\":\"hi\"}");
		// A message with no id or type still converts, and the JSON content field becomes the
		// protobuf content.
		MarsMessage m = MarsXmppTool.xmpp2Mars(session(), user, message);
		MessagePro.Message pro = MessagePro.Message.parseFrom(MessagePro.Response.parseFrom(m.getBody()).getRespBody());
		assertEquals("hi", pro.getBody().getContent());

		Presence available = new Presence();
		available.setTo("bob@localhost");
		m = MarsXmppTool.xmpp2Mars(session(), user, available);
		// The converted packet sits inside a Response as its respBody.
		MessagePro.Presence p = MessagePro.Presence.parseFrom(MessagePro.Response.parseFrom(m.getBody()).getRespBody());
		assertEquals("bob@localhost", p.getTo());
		// An available presence carries no type, so the protobuf leaves type unset.
		assertEquals(false, p.hasType());
	}

	@Test
	void stampedMessageGetsOneTimeElement() {
		MessagePro.Message pro = MessagePro.Message.newBuilder().setTo("bob@localhost").setMsgId("m1").setStamp("2026-01-01T00:00:00Z").build();
		MarsMessage m = new MarsMessage();
		m.setCmdId(2000);
		// The Mars body is a Request whose reqBody holds the message, with bodyLen set to match.
		m.setBody(MessagePro.Request.newBuilder().setReqBody(pro.toByteString()).build().toByteArray());
		m.setBodyLen(m.getBody().length);
		MarsXmppTool.mars2Xmpp(m);
		// The stamp becomes exactly one time element, and the msgId is copied onto the
		// MarsMessage.
		assertEquals(1, m.getPacket().getElement().elements("time").size());
		assertEquals("m1", m.getMsgId());
	}
}
