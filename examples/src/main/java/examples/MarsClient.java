/*
 * Drives a mars long link over one loopback socket. send wraps a payload in a Request carrying the
 * access token, encode adds the coding head, and send writes the five-int frame header with a
 * rising seq. read takes one frame back apart and decodes its body with the same MarsClientUser.
 * login must come first, since it fills in that user's compress and encrypt settings and the
 * access token that later sends and reads rely on. main chains login, an optional chat send and a
 * read loop that ends when the socket timeout fires.
 */
package examples;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import com.google.protobuf.ByteString;
import com.zalmevel.mars.proto.MessagePro;
import com.zalmevel.mars.server.EncryptTool;
import com.zalmevel.mars.server.MarsClientUser;
import com.zalmevel.mars.server.MarsXmppTool;
import com.zalmevel.mars.server.util.GzipUtil;

/**
 * A mars long-link client: frames of five ints (headLen 20, clientVersion 200, cmdId, seq,
 * bodyLen) and a body of a 4-byte coding head [4, 0, compressType, encryptType] plus a
 * (gzipped, encrypted) MessagePro.Request.
 * <p>
 * Usage: MarsClient &lt;port&gt; &lt;loginId&gt; [&lt;to&gt; &lt;text&gt;]: logs in on 127.0.0.1:port
 * (gzip, AES), sends a chat message if asked, then prints every frame it gets for 10 s.
 */
public class MarsClient implements Closeable {
	/**
	 * These are the cmdIds the client sends; describe sorts incoming cmdIds by the ranges that
	 * start at MESSAGE, IQ and PRESENCE.
	 */
	public static final int LOGIN = 1001, MESSAGE = 2000, IQ = 3000, PRESENCE = 4000;

	/** A frame from the server; respBody is the decoded Response's payload. */
	public static class Frame {
		public int cmdId, seq;
		/**
		 * The body bytes exactly as received, before the coding head is undone.
		 */
		public byte[] rawBody;
		public ByteString respBody;
	}

	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;
	/**
	 * Holds the coding settings that login sets; encode reads them for outgoing bodies, and read
	 * hands the user to decodeReceiveBody for incoming ones.
	 */
	private final MarsClientUser user = new MarsClientUser();
	/**
	 * Sent inside every Request; stays empty until login stores the server's reply or
	 * setAccessToken replaces it.
	 */
	private String accessToken = "";
	/**
	 * Pre-incremented for each frame, so the first frame carries seq 1.
	 */
	private int seq;

	public MarsClient(int port) throws IOException {
		socket = new Socket("127.0.0.1", port);
		// Every read blocks for at most 10 s; main relies on the resulting SocketTimeoutException
		// to end its loop.
		socket.setSoTimeout(10000);
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
	}

	public static void main(String[] args) throws Exception {
		try (MarsClient client = new MarsClient(Integer.parseInt(args[0]))) {
			// args[0] is the port and args[1] the login id; the login asks for gzip (1) and AES
			// (1) with the key loginId plus "-key".
			System.out.println("login " + args[1] + ": accesstoken " + client.login(args[1], 1, 1, args[1] + "-key"));
			// A chat is sent only when both a recipient and a text are given, that is, with four
			// or more arguments.
			if (args.length > 3) {
				MessagePro.Message chat = MessagePro.Message.newBuilder().setType(MessagePro.Message.Type.chat)
						.setTo(args[2]).setBody(MessagePro.Body.newBuilder().setObjectName("RC:TxtMsg").setContent(args[3])).build();
				System.out.println("sent chat to " + args[2] + ": seq " + client.send(MESSAGE, chat.toByteString()));
			}
			try {
				while (true) {
					Frame f = client.read();
					System.out.println("got cmdId " + f.cmdId + " seq " + f.seq + ": " + describe(f));
				}
			} catch (java.net.SocketTimeoutException e) {
				System.out.println("no more frames");
			}
		}
	}

	private static String describe(Frame f) throws IOException {
		// cmdId picks the payload type: 2000-2999 is a message, 3000-3999 an IQ, 4000 or 4001 a
		// presence; anything else, such as 1001 or 4002, is parsed as an Error.
		if (f.cmdId >= 2000 && f.cmdId < 3000) {
			MessagePro.Message m = MessagePro.Message.parseFrom(f.respBody);
			return "message from " + m.getFrom() + ": " + m.getBody().getContent();
		}
		if (f.cmdId >= 3000 && f.cmdId < 4000) {
			// Newlines are replaced so that each frame prints on one line.
			return "iq " + MessagePro.IQ.parseFrom(f.respBody).toString().replace('\n', ' ');
		}
		if (f.cmdId == 4000 || f.cmdId == 4001) {
			return "presence " + MessagePro.Presence.parseFrom(f.respBody).toString().replace('\n', ' ');
		}
		return "error " + MessagePro.Error.parseFrom(f.respBody).getErrmsg();
	}

	/** Logs in, then codes every body as asked (compressType 1: gzip; encryptType 1: AES, 2: SM4). */
	public String login(String loginId, int compressType, int encryptType, String key) throws IOException {
		MessagePro.LoginRequest login = MessagePro.LoginRequest.newBuilder().setLoginId(loginId).setPassword("pw")
				.setLoginType(1).setCompressType(compressType).setEncryptType(encryptType).setEncryptKey(key).build();
		// The login request is coded with the user's settings as they stood before this call; the
		// new settings are stored only after the send, so the reply read next and every later
		// frame use them.
		send(LOGIN, login.toByteString());
		user.setCompressType(compressType);
		user.setEncryptType(encryptType);
		user.setEncryptKey(key);
		// The same key serves both directions.
		user.setDecryptKey(key);
		// Takes the next frame to be the login reply; its payload, read as UTF-8, becomes the
		// token.
		accessToken = read().respBody.toStringUtf8();
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/** Sends Request{payload, accesstoken} as cmdId; returns the frame's seq. */
	public int send(int cmdId, ByteString payload) throws IOException {
		// The token is whatever login or setAccessToken stored last.
		byte[] body = MessagePro.Request.newBuilder().setReqBody(payload).setAccesstoken(accessToken).build().toByteArray();
		body = encode(user, body);
		// Header: head length 20 (five 4-byte ints), client version 200, cmdId, seq and body
		// length; DataOutputStream writes each int big-endian.
		out.writeInt(20);
		out.writeInt(200);
		out.writeInt(cmdId);
		out.writeInt(++seq);
		out.writeInt(body.length);
		out.write(body);
		// Flushing makes the frame leave before a following read waits for the reply.
		out.flush();
		return seq;
	}

	/** The coding head and body a client sends (what MarsXmppTool.decodeReceiveBody undoes). */
	public static byte[] encode(MarsClientUser user, byte[] body) {
		// The body is compressed first and then encrypted, so the receiving side must decrypt
		// before it gunzips.
		if (user.getCompressType() == 1) {
			body = GzipUtil.compress(body);
		}
		if (user.getEncryptType() == 1 || user.getEncryptType() == 2) {
			body = EncryptTool.encrypt(user.getEncryptKey(), body, user.getEncryptType());
		}
		// Head byte 1 stays 0 from array initialisation; gzip plus SM4, for example, gives the
		// head [4, 0, 1, 2] followed by the ciphertext.
		byte[] coded = new byte[body.length + 4];
		coded[0] = 4;
		coded[2] = (byte) user.getCompressType();
		coded[3] = (byte) user.getEncryptType();
		System.arraycopy(body, 0, coded, 4, body.length);
		return coded;
	}

	public Frame read() throws IOException {
		Frame f = new Frame();
		// The head length and client version are read and dropped.
		in.readInt();
		in.readInt();
		f.cmdId = in.readInt();
		f.seq = in.readInt();
		// The fifth int sizes the array; readFully blocks until that many bytes arrive, or throws
		// EOFException if the stream ends first.
		f.rawBody = new byte[in.readInt()];
		in.readFully(f.rawBody);
		// Only a non-empty body whose first byte is the coding head's 4 is decoded; anything else,
		// including an empty body, is parsed as a plain Response.
		byte[] body = f.rawBody.length > 0 && f.rawBody[0] == 4 ? MarsXmppTool.decodeReceiveBody(user, f.rawBody) : f.rawBody;
		f.respBody = MessagePro.Response.parseFrom(body).getRespBody();
		return f;
	}

	@Override
	public void close() throws IOException {
		// Closing the socket also closes both of its streams.
		socket.close();
	}
}
