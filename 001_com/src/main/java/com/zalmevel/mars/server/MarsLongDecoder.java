/*
 * Splits a MINA byte stream into MarsMessages. The fixed head is read with absolute gets, so
 * nothing is consumed until a whole frame is present and a partial frame waits in the buffer for
 * more data.
 */
package com.zalmevel.mars.server;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Cuts the long-link frames that MarsXmppTool.buildLongBuffer writes: five big-endian ints
 * (headLen, clientVersion, cmdId, seq, bodyLen), the rest of a longer head, then bodyLen bytes.
 */
public class MarsLongDecoder {

	/**
	 * Writes one MarsMessage for each whole frame in the buffer and leaves the position at the
	 * start of a frame still incomplete. Returns whether a frame was decoded.
	 */
	public boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		boolean decoded = false;
		// The loop lets several frames that arrive in one read all come out in one call.
		while (in.remaining() >= MarsMessage.HEAD_LEN) {
			int start = in.position();
			int headLen = in.getInt(start);
			// bodyLen is the fifth int, at offset 16. cmdId and seq sit at offsets 8 and 12, and
			// clientVersion at offset 4 is never read.
			int bodyLen = in.getInt(start + 16);
			// A head shorter than the five ints, or a negative body length, cannot be framed, so
			// the session gets a decoder error instead.
			if (headLen < MarsMessage.HEAD_LEN || bodyLen < 0) {
				throw new ProtocolDecoderException("bad mars head: headLen " + headLen + ", bodyLen " + bodyLen);
			}
			// The long sum cannot overflow int. For example, headLen 20 and bodyLen 100 need 120
			// bytes; with fewer the loop stops.
			if (in.remaining() < (long) headLen + bodyLen) {
				break;
			}
			MarsMessage message = new MarsMessage();
			message.setCmdId(in.getInt(start + 8));
			message.setSeq(in.getInt(start + 12));
			message.setBodyLen(bodyLen);
			byte[] body = new byte[bodyLen];
			// Jumping to start + headLen skips any extra head bytes. After the get, the position
			// sits at the start of the next frame.
			in.position(start + headLen);
			in.get(body);
			message.setBody(body);
			out.write(message);
			decoded = true;
		}
		return decoded;
	}
}
