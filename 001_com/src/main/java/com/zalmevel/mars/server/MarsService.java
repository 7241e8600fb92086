/*
 * Routes raw MINA socket traffic and Jetty HTTP requests into Mars message handling, and turns
 * outgoing XMPP packets or text back into bytes for each kind of client. initMarsIoSession must
 * run first on each session, because filter and wrapSendMsgBuffer read the decoders, message cache
 * and client user it stores as session attributes. filter tags each session with a CLIENTTYPE
 * attribute on its first usable bytes, and later calls branch on that tag. Access tokens map to
 * cached login bodies in Redis, linking the HTTP servlet path to a client user.
 */
package com.zalmevel.mars.server;

import com.zalmevel.cache.redis.RedisPoolMgr;
import com.zalmevel.mars.server.http.HttpRequestDecoder;
import com.zalmevel.mars.server.http.HttpRequestHandler;
import com.zalmevel.mars.server.http.HttpRequestMessage;
import com.zalmevel.mars.server.http.MarsHttpServlet;
import com.zalmevel.mars.server.util.MarsUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jivesoftware.openfire.session.LocalClientSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.Packet;

public class MarsService {
	private static final Logger Log = LoggerFactory.getLogger(MarsService.class);

	public static final String CLIENTTYPE = "CLIENTTYPE";
	public static final String MARSLONGCLIEN = "marslong";
	public static final String XMPPCLIEN = "xmpp";

	public static final String MARSLONGDECODER = "MARSLONGDECODER";

	public static final String HTTPDECODER = "HTTPDECODER";
	public static final String HTTPCLIEN = "HTTPCLIEN";

	public static final String MARSMESSAGECACHE = "MARSMESSAGECACHE";
	public static final String MARSCLIENTUSER = "MARSCLIENTUSER";

	/**
	 * Gives each session its own decoders and message cache, so partial input held by one
	 * connection never mixes with another's.
	 */
	public static void initMarsIoSession(IoSession ioSession) {
		ioSession.setAttribute(MARSLONGDECODER, new MarsLongDecoder());
		ioSession.setAttribute(HTTPDECODER, new HttpRequestDecoder());
		ioSession.setAttribute(MARSMESSAGECACHE, new ConcurrentHashMap());
		ioSession.setAttribute(MARSCLIENTUSER, new MarsClientUser());
	}

	public static MarsClientUser getMarsClientUser(IoSession ioSession) {
		return (MarsClientUser) ioSession.getAttribute(MARSCLIENTUSER);
	}

	public static MarsClientUser setMarsClientUser(IoSession ioSession, MarsClientUser user) {
		return (MarsClientUser) ioSession.setAttribute(MARSCLIENTUSER, user);
	}

	/**
	 * Reads the tag from Openfire session data, not from a MINA attribute, so the tag must have
	 * been copied there separately.
	 */
	public static boolean isMarsLocalSession(LocalClientSession localSession) {
		return MARSLONGCLIEN.equals(localSession.getSessionData(CLIENTTYPE));
	}

	public static boolean isHtttpClient(IoSession ioSession) {
		return HTTPCLIEN.equals(ioSession.getAttribute(CLIENTTYPE));
	}

	public static boolean isMarsLongClient(IoSession ioSession) {
		return MARSLONGCLIEN.equals(ioSession.getAttribute(CLIENTTYPE));
	}

	public static boolean isXmppClient(IoSession ioSession) {
		return XMPPCLIEN.equals(ioSession.getAttribute(CLIENTTYPE));
	}

	public static HttpRequestDecoder getHttpDecoder(IoSession ioSession) {
		return ((HttpRequestDecoder)ioSession.getAttribute(HTTPDECODER));
	}

	public static MarsLongDecoder getMarsLongDecoder(IoSession ioSession) {
		return (MarsLongDecoder)ioSession.getAttribute(MARSLONGDECODER);
	}

	public static boolean isMarsEnabled() {
		return MarsConfig.getMarsEnabled();
	}

	/**
	 * Returns true when the Mars side has handled the bytes or is holding off, and false when they
	 * should go the XMPP way, including whenever Mars is disabled.
	 */
	public static boolean filter(IoSession ioSession, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		if (!isMarsEnabled()) {
			ioSession.setAttribute(CLIENTTYPE, XMPPCLIEN);
			return false;
		}
		boolean iCanDO = false;
		bootFilter:
		{
			/**
			 1.已有标志
			 1.1.mars
			 1.2.http
			 1.3.xmpp
			 2.无标志
			 2.1无头信息--跳过
			 2.2mars特征--认定为mars
			 2.3http特征--认定为http
			 2.4其他--认定为xmpp
			 */
			if (isXmppClient(ioSession)) {
				// 交由xmppServer通道处理
				break bootFilter;
			}
			// Once a session is tagged, these early branches skip detection, so the protocol is
			// chosen only once per connection.
			if (isMarsLongClient(ioSession)) {
				getMarsLongDecoder(ioSession).doDecode(ioSession, in, out);
				iCanDO = true;
				break bootFilter;
			}
			if (isHtttpClient(ioSession)) {
				getHttpDecoder(ioSession).doDecode(ioSession, in, out);
				iCanDO = true;
				break bootFilter;
			}
			// With fewer than 8 bytes, nothing is read and no tag is set, so classification is
			// tried again on a later call.
			if (in.remaining() < 8) {
				iCanDO = true;
				break bootFilter;
			}
			// Absolute getInt reads leave the buffer position unchanged, so the decoder below
			// still sees the header from the start.
			int header1 = in.getInt(0);
			int header2 = in.getInt(4);
			// Only this exact pair of leading ints marks a Mars long connection; any other values
			// fall through to the text check.
			if (header1 == 0x14 && header2 == 0xC8) {
				//认定为mars long
				ioSession.setAttribute(CLIENTTYPE, MARSLONGCLIEN);
				getMarsLongDecoder(ioSession).doDecode(ioSession, in, out);
				iCanDO = true;
				break bootFilter;
			}
			// mark/reset lets the first 7 bytes be inspected as text while leaving them in place
			// for the HTTP decoder.
			in.mark();
			byte[] body = new byte[7];
			in.get(body);
			in.reset();
			// Uses the platform default charset; for "GET /x..." or "POST /..." the ASCII prefix
			// decodes the same under common charsets.
			String head = new String(body);
			if (head.startsWith("GET") || head.startsWith("POST")) {
				// 认定为http
				ioSession.setAttribute(CLIENTTYPE, HTTPCLIEN);
				getHttpDecoder(ioSession).doDecode(ioSession, in, out);
				iCanDO = true;
			} else {
				// 认为是xmpp
				ioSession.setAttribute(CLIENTTYPE, XMPPCLIEN);
				iCanDO = false;
			}
		}
		return iCanDO;
	}

	/**
	 * allowNullPathInfo lets a request to "/mars/api" itself, with no trailing slash, reach the
	 * servlet directly.
	 */
	public static void createMarsHttpHandler(HandlerList handlerList) {
		ServletContextHandler context = new ServletContextHandler(null, "/mars/api", ServletContextHandler.SESSIONS);
		context.setAllowNullPathInfo(true);
		context.addServlet(new ServletHolder(new MarsHttpServlet()), "/*");
		handlerList.addHandler(context);
	}

	private static String ACCESSTOKEN_KEY_PRE = "MARS_ACCESSTOKEN_";

	/**
	 * Returns null when no value is stored under the prefixed key, for example an unknown or
	 * expired token.
	 */
	public static MarsClientUser getMarsClientUser(String accessToken) {
		String loginStr = RedisPoolMgr.getInstance().get(ACCESSTOKEN_KEY_PRE + accessToken);
		if (loginStr != null) {
			return MarsXmppTool.loginReq2MarsClientUser(MarsUtil.getBytes(loginStr));
		}
		return null;
	}

	/**
	 * The UUID with dashes removed gives a 32-character hex token; the login body is stored under
	 * "MARS_ACCESSTOKEN_" plus that token with an expiry argument of 86400 (24*3600).
	 */
	public static String cacheMarsClientUser(String loginBody) {
		String accessToken = UUID.randomUUID().toString().replaceAll("-", "");
		RedisPoolMgr.getInstance().set(ACCESSTOKEN_KEY_PRE + accessToken, loginBody, 24*3600);
		return accessToken;
	}

	/**
	 * Returns true when this method wrote the response, and false when the caller should handle
	 * the request, including on any exception while reading or dispatching.
	 */
	public static boolean messageReceivedHandler(HttpServletRequest request, HttpServletResponse response) {
		String cgiPath = request.getRequestURI();
		if (isMarsEnabled() && cgiPath.startsWith("/mars/api")) {
			int cmdId = MarsConfig.getCmdIdByCgi(cgiPath);
			try {
				// A non-positive cmdId means the URI maps to no command, so a fixed 404 page is
				// sent and the request still counts as handled.
				if (cmdId > 0) {
					DataInputStream in = new DataInputStream(request.getInputStream());
					// getContentLength gives -1 when the length is unknown; readBody then throws,
					// and the catch returns false.
					int bodyLen = request.getContentLength();
					byte[] body = readBody(in, bodyLen);
					in.close();

					MarsMessage marsMessage = new MarsMessage();
					marsMessage.setCmdId(cmdId);
					marsMessage.setBody(body);
					marsMessage.setBodyLen(bodyLen);
					marsMessage.setFromHTTP(true);

					MarsMsgHandler.handle(response, marsMessage);
					return true;
				} else {
					response.setStatus(404);
					response.setContentType("text/html");
					response.getOutputStream().write("<html><body><h1>This is Example Message Server</h1></body></html>".getBytes());
					response.flushBuffer();
					return true;
				}
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Reads exactly len bytes in chunks of up to 8192. For len 20000, full reads give 8192, 8192
	 * and 3616. A len of 0 returns an empty array, and an early end of stream throws EOFException.
	 */
	private static byte[] readBody(InputStream in, int len) throws IOException {
		if (len < 0) {
			throw new EOFException("Content-Length: " + len);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
		byte[] buf = new byte[8192];
		int remaining = len;
		while (remaining > 0) {
			int n = in.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Only MarsMessage results are passed back; HTTP requests are handled here but still return
	 * false.
	 */
	public static boolean messageReceivedHandler(IoSession ioSession, Object message) {
		if (message instanceof MarsMessage) {
			MarsMessage marsMessage = (MarsMessage)message;
			return MarsMsgHandler.handle(ioSession, marsMessage);
		}
		if (message instanceof HttpRequestMessage) {
			HttpRequestHandler.handle(ioSession, (HttpRequestMessage)message);
		}
		return false;
	}

	/**
	 * A null msg becomes the empty string, so the String casts below never see null.
	 */
	public static void wrapSendMsgBuffer(IoSession ioSession, IoBuffer buffer, Object msg) {
		if (msg == null) {
			msg = "";
		}
		if (isXmppClient(ioSession)) {
			if(msg instanceof Packet) {
				buffer.put(((Packet)msg).getElement().asXML().getBytes(StandardCharsets.UTF_8));
			} else {
				buffer.put(((String)msg).getBytes(StandardCharsets.UTF_8));
			}
			return;
		} else {
			MarsClientUser marsClientUser = getMarsClientUser(ioSession);
			MarsMessage marsMessage = null;
			if (msg instanceof Packet) {
				Packet packet = (Packet)msg;
				marsMessage = MarsXmppTool.xmpp2Mars(ioSession, marsClientUser, packet);
			} else {
				String text = (String)msg;
				// For "SEDNMARMSG:MSGID::abc", split("::") gives ["SEDNMARMSG:MSGID", "abc"]; the
				// id "abc" selects a cached message, which is removed once found.
				if (text.startsWith("SEDNMARMSG:MSGID::")) {
					String[] res = text.split("::");
					marsMessage = MarsXmppTool.getMarsMsgFromChace(ioSession, res[1]);
					if (marsMessage != null) {
						MarsXmppTool.removeMsgCacheById(ioSession, res[1]);
					}
				} else {
					marsMessage = MarsXmppTool.xmpp2Mars(ioSession, text);
				}
			}
			// A converted message is written only for Mars long or HTTP sessions; any other tag
			// leaves the buffer unchanged.
			if (marsMessage != null) {
				if (isMarsLongClient(ioSession)) {
					MarsXmppTool.buildLongBuffer(marsClientUser, marsMessage, buffer);
				} else if (isHtttpClient(ioSession)) {
					MarsXmppTool.buildHttpRepBuffer(marsClientUser, marsMessage, buffer);
				}
			} else {
				// When conversion yields nothing, the message is only logged, and no bytes are
				// added to the buffer.
				String msgtext = "";
				if (msg instanceof Packet) {
					msgtext = ((Packet)msg).getElement().asXML();
				} else {
					msgtext = (String)msg;
				}
				Log.info("MarsService:wrapSendMsgBuffer:cont send msg by mars:" + msgtext);
			}
		}
	}
}
