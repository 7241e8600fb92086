/*
 * Mutable carrier of one mars command from decoding, through MarsMsgHandler and MarsXmppTool, to
 * its reply. It holds the head fields and body from the wire plus the routing data filled in while
 * the message is handled.
 */
package com.zalmevel.mars.server;

import org.xmpp.packet.Packet;

/**
 * One mars frame: the five ints of the long-link head (headLen, clientVersion, cmdId, seq,
 * bodyLen) and the body, plus what mars2Xmpp learns from the body.
 */
public class MarsMessage {
	/**
	 * The byte size of the five ints; the decoder needs this many bytes before it can read a head.
	 */
	public static final int HEAD_LEN = 20;
	public static final int CLIENT_VERSION = 200;

	private int cmdId;
	private int seq;
	/**
	 * Kept apart from body; every place that builds a message sets the two together.
	 */
	private int bodyLen;
	private byte[] body;
	private boolean fromHTTP;
	private String accessToken;
	private String namespace;
	/**
	 * True by default: unless this is cleared, a message that has a packet is cached to wait for
	 * its reply.
	 */
	private boolean needRep = true;
	/**
	 * The XMPP packet built from the body. While it is null, routing reports that there is no
	 * packet.
	 */
	private Packet packet;
	/**
	 * The key under which the message is cached in its session until its reply or send.
	 */
	private String msgId;
	/**
	 * Non-zero marks an error reply; MarsMsgHandler.error copies the reply's cmdId into it.
	 */
	private int errCode;

	/**
	 * Always the fixed size, not the headLen the frame was read with.
	 */
	public int getHeadLen() {
		return HEAD_LEN;
	}

	/**
	 * Always this constant, whatever version the client sent.
	 */
	public int getClientVersion() {
		return CLIENT_VERSION;
	}

	public int getCmdId() {
		return cmdId;
	}

	public void setCmdId(int cmdId) {
		this.cmdId = cmdId;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public int getBodyLen() {
		return bodyLen;
	}

	public void setBodyLen(int bodyLen) {
		this.bodyLen = bodyLen;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public boolean isFromHTTP() {
		return fromHTTP;
	}

	public void setFromHTTP(boolean fromHTTP) {
		this.fromHTTP = fromHTTP;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public boolean isNeedRep() {
		return needRep;
	}

	public void setNeedRep(boolean needRep) {
		this.needRep = needRep;
	}

	public Packet getPacket() {
		return packet;
	}

	public void setPacket(Packet packet) {
		this.packet = packet;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public int getErrCode() {
		return errCode;
	}

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}
}
