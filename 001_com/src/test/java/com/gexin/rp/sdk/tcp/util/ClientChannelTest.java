/*
 * Checks how ClientChannel.write behaves when no answer ever comes. The downstream handler passes
 * writes through to the embedder, so the test can count the messages sent and watch both the
 * timeout path and the close path.
 */
package com.gexin.rp.sdk.tcp.util;

import static org.junit.jupiter.api.Assertions.*;

import com.gexin.rp.sdk.dto.GtReq;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.SimpleChannelDownstreamHandler;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ClientChannelTest {

	private static final GtReq.EndBatchTask END = GtReq.EndBatchTask.newBuilder().setTaskId("t").setSeqId("s").build();

	@AfterEach
	void defaultTimeout() {
		// read_timeout is a static shared with every other test, so it is set back to 5 after each
		// one.
		ConstantUtil.read_timeout = 5;
	}

	@Test
	void unansweredRequestIsSentThreeTimesThenTimesOut() {
		ConstantUtil.read_timeout = 1;
		EncoderEmbedder<Object> wire = new EncoderEmbedder<Object>(new SimpleChannelDownstreamHandler());
		ClientChannel channel = new ClientChannel(wire.getPipeline().getChannel());
		RuntimeException e = assertThrows(RuntimeException.class, () -> channel.write(END, "s"));
		assertEquals("read time out", e.getMessage());
		// With a timeout of 1 the request goes out three times before write gives up with read
		// time out.
		assertEquals(3, wire.size());
	}

	@Test
	void closeWakesAWaitingRequestWithAFailedResult() throws Exception {
		ConstantUtil.read_timeout = 30;
		EncoderEmbedder<Object> wire = new EncoderEmbedder<Object>(new SimpleChannelDownstreamHandler());
		ClientChannel channel = new ClientChannel(wire.getPipeline().getChannel());
		CompletableFuture<Map<String, Object>> response = CompletableFuture.supplyAsync(() -> channel.write(END, "s"));
		// Waiting for the first send makes close run while write is waiting, not before the
		// request starts.
		while (wire.size() == 0) {
			Thread.sleep(10);
		}
		channel.close();
		assertEquals("failed", response.get(5, TimeUnit.SECONDS).get("result"));
		assertEquals("connection is closed", response.get().get("info"));
	}
}
