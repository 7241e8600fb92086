/*
 * Both entry points follow the same steps. They read the head and body into msg, then either
 * answer a login with a new token, or build a packet and route it as the user known from the
 * session or from an access token. The MINA path keeps per-session state and answers by writing to
 * the IoSession. The servlet path keeps nothing between requests and writes one encoded body to
 * the response. packetRouter is static and must be set by the host before any non-login command
 * can be routed.
 */
package com.zalmevel.mars.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.apache.mina.core.session.IoSession;
import org.jivesoftware.openfire.PacketRouter;
import org.jivesoftware.openfire.session.LocalClientSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmpp.packet.Packet;

import com.google.protobuf.ByteString;
import com.zalmevel.mars.proto.MessagePro;
import com.zalmevel.mars.server.util.MarsUtil;

/**
 * Handles the commands of mars clients. Login (LOGIN_CMDID) caches the login in Redis and
 * answers with its access token; any other command is turned into an XMPP packet sent by the
 * logged-in user and handed to the host's PacketRouter. A request that wants a reply is kept in
 * its session, so the reply packet goes back with the request's seq (MarsXmppTool.xmpp2Mars).
 */
public class MarsMsgHandler {
	private static final Logger Log = LoggerFactory.getLogger(MarsMsgHandler.class);

	public static final int LOGIN_CMDID = 1001;
	/** The marker MarsService.wrapSendMsgBuffer reads to send a cached MarsMessage. */
	public static final String SENDMSG_PREFIX = "SEDNMARMSG:MSGID::";
	/** IoSession attribute under which a host keeps the session's LocalClientSession. */
	public static final String LOCALCLIENTSESSION = "LOCALCLIENTSESSION";

	/**
	 * volatile, so a router set on a host thread is seen by the MINA and servlet threads.
	 */
	private static volatile PacketRouter packetRouter;

	/** Set by the host: where packets from mars clients go. */
	public static void setPacketRouter(PacketRouter router) {
		packetRouter = router;
	}

	public static boolean handle(IoSession ioSession, MarsMessage msg) {
		try {
			MarsClientUser user = MarsService.getMarsClientUser(ioSession);
			// Decoding uses the session's current user, so a body sent before login is read with
			// that user's settings.
			MarsXmppTool.wrapRecivedMessage(user, msg);
			if (msg.getCmdId() == LOGIN_CMDID) {
				// null means the body was not a valid login; the client gets a text error and its
				// session user stays as it was.
				MarsClientUser loginUser = MarsXmppTool.loginReq2MarsClientUser(msg.getBody());
				if (loginUser == null) {
					ioSession.write("bad login request");
					return false;
				}
				// The reply reuses the request's seq so the client can match it, and it is built
				// before the session's user is replaced.
				MarsMessage rep = loginReply(msg);
				MarsService.setMarsClientUser(ioSession, loginUser);
				Object localSession = ioSession.getAttribute(LOCALCLIENTSESSION);
				if (localSession instanceof LocalClientSession) {
					((LocalClientSession) localSession).setSessionData(MarsService.CLIENTTYPE, MarsService.MARSLONGCLIEN);
				}
				// The reply must be cached before the marker is written, because the marker
				// carries only this msgId and the message is looked up by it when the marker is
				// sent.
				MarsXmppTool.cacheMarsMsg(ioSession, rep);
				ioSession.write(SENDMSG_PREFIX + rep.getMsgId());
				return true;
			}
			MarsXmppTool.mars2Xmpp(msg);
			// A session without a login can still act as a user by sending the token a login
			// returned. A user found by that token is bound to the session for later commands.
			if (user.getLoginId() == null && msg.getAccessToken() != null && !msg.getAccessToken().isEmpty()) {
				MarsClientUser tokenUser = MarsService.getMarsClientUser(msg.getAccessToken());
				if (tokenUser != null) {
					MarsService.setMarsClientUser(ioSession, tokenUser);
					user = tokenUser;
				}
			}
			// Only a message that wants a reply and has a packet is cached, so its reply can later
			// go out with the request's seq.
			boolean cached = msg.isNeedRep() && msg.getPacket() != null;
			if (cached) {
				MarsXmppTool.cacheMarsMsg(ioSession, msg);
			}
			String error = route(user, msg);
			if (error != null) {
				// The packet was not routed, so no reply will come, and the cache entry is
				// dropped.
				if (cached) {
					MarsXmppTool.removeMsgCacheById(ioSession, msg.getMsgId());
				}
				ioSession.write(error);
				return false;
			}
			if (msg.isFromHTTP()) {
				// An HTTP client waits on its connection: it gets the packet as routed.
				ioSession.write(msg.getPacket());
			}
			return true;
		} catch (RuntimeException e) {
			Log.error("mars cmdId " + msg.getCmdId() + " failed", e);
			ioSession.write("mars cmdId " + msg.getCmdId() + " failed");
			return false;
		}
	}

	/** A request of the Jetty API: answered with the login's token, the packet as routed, or an error. */
	public static void handle(HttpServletResponse response, MarsMessage msg) throws IOException {
		// Each HTTP request starts from a blank user. Its body is decoded and its reply encoded
		// with default settings, and nothing is kept between requests.
		MarsClientUser user = new MarsClientUser();
		MarsXmppTool.wrapRecivedMessage(user, msg);
		MarsMessage rep;
		if (msg.getCmdId() == LOGIN_CMDID) {
			// A valid login only returns its token; later requests must send it as their access
			// token to be routed as that user.
			rep = MarsXmppTool.loginReq2MarsClientUser(msg.getBody()) == null ? error("bad login request") : loginReply(msg);
		} else {
			MarsXmppTool.mars2Xmpp(msg);
			MarsClientUser sender = msg.getAccessToken() == null || msg.getAccessToken().isEmpty()
					? null : MarsService.getMarsClientUser(msg.getAccessToken());
			// Without a token that resolves, the blank user has no loginId, so route answers "not
			// logged in".
			String error = route(sender == null ? user : sender, msg);
			// On success the reply is the routed packet turned back into a mars message.
			rep = error != null ? error(error) : MarsXmppTool.xmpp2Mars(null, user, msg.getPacket());
		}
		byte[] body = MarsXmppTool.encodeSendBody(user, rep);
		response.setContentType("application/octet-stream");
		// A null body is answered with an empty response of length 0.
		response.setContentLength(body == null ? 0 : body.length);
		if (body != null) {
			response.getOutputStream().write(body);
		}
		response.flushBuffer();
	}

	/** An Error reply (cmdId 5001) with the error flag set in its coding head. */
	private static MarsMessage error(String text) {
		MarsMessage rep = MarsXmppTool.xmpp2Mars(null, text);
		// Copying cmdId into errCode is what marks the reply as an error.
		rep.setErrCode(rep.getCmdId());
		return rep;
	}

	/** Caches the login body under a new access token and builds the reply that carries it. */
	private static MarsMessage loginReply(MarsMessage msg) {
		// MarsService returns the token under which it keeps the login body. The token goes back
		// as the UTF-8 respBody of a protobuf Response.
		String accessToken = MarsService.cacheMarsClientUser(MarsUtil.getString(msg.getBody(), StandardCharsets.ISO_8859_1));
		byte[] body = MessagePro.Response.newBuilder().setRespBody(ByteString.copyFromUtf8(accessToken)).build().toByteArray();
		MarsMessage rep = new MarsMessage();
		rep.setCmdId(LOGIN_CMDID);
		rep.setSeq(msg.getSeq());
		rep.setBody(body);
		rep.setBodyLen(body.length);
		// fixMsgID(null) always makes a new id, and that id keys the cached reply.
		rep.setMsgId(MarsUtil.fixMsgID(null));
		return rep;
	}

	/** Sends the packet of msg as the logged-in user; returns why it could not, or null. */
	private static String route(MarsClientUser sender, MarsMessage msg) {
		Packet packet = msg.getPacket();
		if (packet == null) {
			return "no packet in cmdId " + msg.getCmdId();
		}
		// The checks run in order, so a message without a packet reports that even when its sender
		// is not logged in.
		if (sender.getLoginId() == null) {
			return "not logged in";
		}
		if (packetRouter == null) {
			return "no packet router";
		}
		// Whatever from address the body gave is replaced by the login id before the packet is
		// routed.
		packet.setFrom(sender.getLoginId());
		packetRouter.route(packet);
		return null;
	}
}
