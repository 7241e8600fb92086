/*
 * Feeds three back-to-back frames into DecodeUpstreamHandler in three pieces. It checks that the
 * handler passes on a List of Boundles for every frame complete so far, while holding the partial
 * frame back across calls. The channel is registered in ClientSession as authenticated before any
 * bytes arrive, and seqIds drains the embedder until the next List appears.
 */
package com.gexin.rp.sdk.tcp.upstream;

import static org.junit.jupiter.api.Assertions.*;

import com.gexin.rp.sdk.dto.GtReq;
import com.gexin.rp.sdk.tcp.protocol.Body;
import com.gexin.rp.sdk.tcp.protocol.Boundle;
import com.gexin.rp.sdk.tcp.util.ClientChannel;
import com.gexin.rp.sdk.tcp.util.ClientSession;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.junit.jupiter.api.Test;

class DecodeUpstreamHandlerTest {

	@Test
	void cutsStickyAndSplitFramesPerChannel() throws Exception {
		DecoderEmbedder<Object> decoder = new DecoderEmbedder<Object>(new DecodeUpstreamHandler());
		Channel channel = decoder.getPipeline().getChannel();
		ClientChannel client = new ClientChannel(channel);
		client.setAuthSuccess(true);
		ClientSession.addChannel(channel.getId(), client);

		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		wire.write(Body.toFrame(GtReq.PushResult.newBuilder().setSeqId("1").build()));
		wire.write(Body.toFrame(GtReq.ServerNotify.newBuilder().setSeqId("2").setInfo("up").build()));
		wire.write(Body.toFrame(GtReq.StopBatchTaskResult.newBuilder().setSeqId("3").setResult(true).build()));
		byte[] bytes = wire.toByteArray();
		// cut points 3 bytes into the third frame: the total length minus that frame's length
		// gives its start, plus 3.
		int cut = bytes.length - Body.toFrame(GtReq.StopBatchTaskResult.newBuilder().setSeqId("3").setResult(true).build()).length + 3;

		decoder.offer(ChannelBuffers.wrappedBuffer(bytes, 0, cut));
		assertEquals(Arrays.asList("1", "2"), seqIds(decoder));
		// Four more bytes bring the third frame to 7 bytes, still incomplete, so the handler
		// passes on an empty list.
		decoder.offer(ChannelBuffers.wrappedBuffer(bytes, cut, 4));
		assertEquals(Arrays.asList(), seqIds(decoder));
		decoder.offer(ChannelBuffers.wrappedBuffer(bytes, cut + 4, bytes.length - cut - 4));
		assertEquals(Arrays.asList("3"), seqIds(decoder));
	}

	/** seqIds of the next List of Boundles passed on (heartbeats the session writes meanwhile are skipped) */
	@SuppressWarnings("unchecked")
	private static List<String> seqIds(DecoderEmbedder<Object> decoder) {
		Object product;
		// A null poll means the embedder has nothing left and no List came, which fails the test
		// instead of looping forever.
		while (!((product = decoder.poll()) instanceof List)) {
			assertNotNull(product);
		}
		List<String> ids = new ArrayList<String>();
		for (Boundle boundle : (List<Boundle>) product) {
			ids.add(((Body) boundle.getBody()).getSeqId());
		}
		return ids;
	}
}
