/*
 * Builds a Netty 3 client bootstrap in which every channel gets the same pipeline: FrameEncoder
 * for outbound writes, then DecodeUpstreamHandler and DealBusinessUPstreamHandler for inbound
 * bytes. Outbound writes pass through FrameEncoder, which turns protobuf messages and the
 * heartbeat marker into length-prefixed frames with Body.toFrame. The bootstrap and its thread
 * pool stay alive until close is called.
 */
package com.gexin.rp.sdk.tcp.client;

import com.gexin.rp.sdk.tcp.protocol.Body;
import com.gexin.rp.sdk.tcp.upstream.DealBusinessUPstreamHandler;
import com.gexin.rp.sdk.tcp.upstream.DecodeUpstreamHandler;
import com.gexin.rp.sdk.tcp.util.ConstantUtil;
import com.google.protobuf.AbstractMessage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * The TCP side of the client: a bootstrap whose channels frame what is written (protobuf messages and the
 * "heartbeat" string, see Body) and hand what is read to DecodeUpstreamHandler, then DealBusinessUPstreamHandler.
 */
public class NettyClient {

	protected ClientBootstrap bootstrap;

	public NettyClient() {
		// One cached pool of daemon threads named "push-netty" serves as both boss and worker
		// executor, so open connections never keep the JVM running on their own.
		ExecutorService threads = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "push-netty");
			t.setDaemon(true);
			return t;
		});
		bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(threads, threads));
		bootstrap.setOption("tcpNoDelay", true);
		// connect_timeout is taken in seconds, and the option wants milliseconds, so a value of 10
		// becomes 10000.
		bootstrap.setOption("connectTimeoutMillis", ConstantUtil.connect_timeout * 1000);
		bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
			public ChannelPipeline getPipeline() {
				// Fresh handler instances are created for each channel, so no two connections
				// share a handler object.
				return Channels.pipeline(new FrameEncoder(), new DecodeUpstreamHandler(), new DealBusinessUPstreamHandler());
			}
		});
	}

	/**
	 * Releasing external resources shuts down the executors, and the bootstrap can open no
	 * channels afterwards.
	 */
	public void close() {
		bootstrap.releaseExternalResources();
	}

	private static class FrameEncoder extends OneToOneEncoder {

		@Override
		protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) {
			if (msg instanceof AbstractMessage) {
				return ChannelBuffers.wrappedBuffer(Body.toFrame((AbstractMessage) msg));
			}
			if ("heartbeat".equals(msg)) {
				return ChannelBuffers.wrappedBuffer(Body.toFrame(null));
			}
			// Anything else, such as a buffer that is already built, goes downstream unchanged.
			return msg;
		}
	}
}
