/*
 * Collects the byte buffers that are read and cuts out at most one Body frame per desrialize call,
 * keeping any leftover bytes for the next call. Callers check isFull to see whether a Body was
 * parsed, and isFinished to know that no further frame bytes are waiting in the cache.
 */
package com.gexin.rp.sdk.tcp.protocol;

import java.nio.ByteBuffer;

/**
 * Cuts the frames of Body out of the bytes read. Bytes not yet making a whole frame are kept in cacheBuffer:
 * a later desrialize puts them in front of the new bytes. Once a frame is whole the Boundle is full, holds the
 * frame's Body, and the bytes past the frame are its cacheBuffer; it is finished when there are none.
 */
public class Boundle {

	private ByteBuffer cacheBuffer;

	private Body body;

	public void desrialize(ByteBuffer input) throws Exception {
		ByteBuffer data = input;
		if (cacheBuffer != null && cacheBuffer.hasRemaining()) {
			data = ByteBuffer.allocate(cacheBuffer.remaining() + input.remaining());
			// Cached bytes go first, so a frame split across reads is joined back together in
			// order.
			data.put(cacheBuffer).put(input).flip();
		}
		cacheBuffer = null;
		if (data.remaining() >= 4) {
			// The absolute read peeks at the length without consuming it, so an incomplete frame
			// keeps its header for the next call. Every frame needs at least its type byte, so
			// lengths below 1 are rejected.
			int length = data.getInt(data.position());
			if (length < 1) {
				throw new IllegalStateException("bad frame length " + length);
			}
			// Example: a length of 11 needs 15 bytes; with only 9 available nothing is consumed
			// and all 9 are cached.
			if (data.remaining() - 4 >= length) {
				data.getInt();
				int type = data.get();
				byte[] bytes = new byte[length - 1];
				data.get(bytes);
				body = Body.parse(type, bytes);
			}
		}
		// The leftover is copied into a fresh buffer, so cacheBuffer never shares storage with
		// input.
		cacheBuffer = ByteBuffer.allocate(data.remaining());
		cacheBuffer.put(data).flip();
	}

	public boolean isFull() {
		return body != null;
	}

	public boolean isFinished() {
		return isFull() && (cacheBuffer == null || !cacheBuffer.hasRemaining());
	}

	public ByteBuffer getCacheBuffer() {
		return cacheBuffer;
	}

	public void setCacheBuffer(ByteBuffer cacheBuffer) {
		this.cacheBuffer = cacheBuffer;
	}

	public Object getBody() {
		return body;
	}
}
