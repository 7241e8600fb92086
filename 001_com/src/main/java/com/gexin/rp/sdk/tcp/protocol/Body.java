/*
 * Maps push protocol messages to and from frames: toFrame encodes outgoing messages, and parse
 * rebuilds a Body from the type byte and payload that Boundle cuts out. The type byte is the
 * message's index in TYPES, so the order of that table is the wire protocol and must match the
 * peer's. A Body whose cmd is null stands for a heartbeat.
 */
package com.gexin.rp.sdk.tcp.protocol;

import com.gexin.rp.sdk.dto.GtReq;
import com.google.protobuf.AbstractMessage;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.InvalidProtocolBufferException;

import java.nio.ByteBuffer;

/**
 * One message of the push protocol. On the wire a frame is: int length n, then a byte type (the index in
 * TYPES; 0 is the heartbeat, which has no message), then n - 1 bytes of protobuf.
 */
public class Body {

	/**
	 * Index 0 stays null for the heartbeat. Every other slot is a default instance: toFrame uses
	 * it to match classes and parse uses it as the parser source.
	 */
	private static final AbstractMessage[] TYPES = { null, GtReq.GtAuth.getDefaultInstance(),
			GtReq.GtAuthResult.getDefaultInstance(), GtReq.PushMMPSingleMessage.getDefaultInstance(),
			GtReq.StartMMPBatchTask.getDefaultInstance(), GtReq.EndBatchTask.getDefaultInstance(),
			GtReq.PushListMessage.getDefaultInstance(), GtReq.StopBatchTask.getDefaultInstance(),
			GtReq.PushResult.getDefaultInstance(), GtReq.PushListResult.getDefaultInstance(),
			GtReq.StopBatchTaskResult.getDefaultInstance(), GtReq.ServerNotify.getDefaultInstance(),
			GtReq.ServerNotifyResult.getDefaultInstance() };

	private final AbstractMessage cmd;

	public Body(AbstractMessage cmd) {
		this.cmd = cmd;
	}

	/**
	 * The message, or null for a heartbeat.
	 */
	public AbstractMessage getCmd() {
		return cmd;
	}

	/**
	 * The message's seqId field, or null when it has none.
	 */
	public String getSeqId() {
		if (cmd == null) {
			return null;
		}
		FieldDescriptor field = cmd.getDescriptorForType().findFieldByName("seqId");
		// The field is looked up by name through the descriptor, so this works for any message
		// type with a string seqId field.
		return field == null ? null : (String) cmd.getField(field);
	}

	/**
	 * The whole frame of a message; null gives a heartbeat frame.
	 */
	public static byte[] toFrame(AbstractMessage cmd) {
		int type = 0;
		if (cmd != null) {
			// Linear search from index 1 that compares exact classes; for example, a PushResult
			// matches at index 8 and gets type byte 8.
			while (++type < TYPES.length && TYPES[type].getClass() != cmd.getClass()) {
			}
			if (type == TYPES.length) {
				throw new IllegalArgumentException("not a push protocol message: " + cmd.getClass().getName());
			}
		}
		byte[] bytes = cmd == null ? new byte[0] : cmd.toByteArray();
		// A frame is four bytes of length plus one type byte plus the payload. A heartbeat frame
		// is 5 bytes with length 1 and type 0; a 10-byte message gives a 15-byte frame with length
		// 11.
		ByteBuffer frame = ByteBuffer.allocate(5 + bytes.length);
		frame.putInt(1 + bytes.length).put((byte) type).put(bytes);
		return frame.array();
	}

	static Body parse(int type, byte[] bytes) throws InvalidProtocolBufferException {
		// Boundle passes the type as a signed byte, so wire values above 127 arrive negative and
		// are rejected here as well.
		if (type < 0 || type >= TYPES.length) {
			throw new InvalidProtocolBufferException("unknown message type " + type);
		}
		return new Body(type == 0 ? null : (AbstractMessage) TYPES[type].getParserForType().parseFrom(bytes));
	}
}
