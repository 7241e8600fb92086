/*
 * Turns raw ChannelBuffer reads into whole Boundle packets, handling packets split across reads
 * and several packets arriving in one read. The partly filled Boundle for each connection is kept
 * on its ClientChannel, so bytes from one read continue the same packet on the next. Complete
 * packets go upstream as a List, possibly empty, which DealBusinessUPstreamHandler dispatches.
 */
package com.gexin.rp.sdk.tcp.upstream;

import com.gexin.rp.sdk.tcp.protocol.Boundle;
import com.gexin.rp.sdk.tcp.util.ClientChannel;
import com.gexin.rp.sdk.tcp.util.ClientSession;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;

/**
 * 解码器
 */
public class DecodeUpstreamHandler extends SimpleChannelUpstreamHandler {

	private static Logger logger = Logger.getLogger(DecodeUpstreamHandler.class);

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {

		// receive null
		if (e.getMessage() == null) {
			return;
		}

		if (e.getMessage() instanceof ChannelBuffer) {
			// 粘包断包处理
			ClientChannel channel = ClientSession.getChannel(e.getChannel().getId());
			// Relies on channelConnected having registered this channel id first.
			Boundle boundle = channel.getBoundle();

			ByteBuffer input = ((ChannelBuffer) e.getMessage()).toByteBuffer();
			List<Boundle> boundles = new ArrayList<Boundle>(); // 正常的包

			if (input.hasRemaining()) {
				// 反序列化，从channel
				boundle.desrialize(input);

				// 判断是否充满
				while (boundle.isFull()) {
					// 得到多余的数据
					ByteBuffer cacheBuffer = boundle.getCacheBuffer();
					// 将正常的包添加到boundles中
					boundles.add(boundle);
					// boundle已经消费完
					if (boundle.isFinished()) {
						// Once the packet reports it is finished, any leftover cache buffer is
						// carried on a fresh Boundle stored on the channel, ready for the next
						// read.
						boundle = new Boundle();
						boundle.setCacheBuffer(cacheBuffer);
						channel.setBoundle(boundle);
						break;
					}
					// 用多余的数据反序列化下一个包
					boundle = new Boundle();
					// Otherwise the leftover bytes start the next packet, and the loop repeats
					// while that packet is also full, so one read can yield several packets.
					boundle.desrialize(cacheBuffer);
					// 添加boundle到channel中
					channel.setBoundle(boundle);
				}
			}
			// Replaces the buffer with the list of complete packets while keeping the channel and
			// remote address; the list is sent even when it is empty.
			UpstreamMessageEvent event = new UpstreamMessageEvent(e.getChannel(), boundles, e.getRemoteAddress());
			super.messageReceived(ctx, event);
		} else {
			super.messageReceived(ctx, e);
		}
	}

}
