/*
 * Receives lists of decoded Boundle packets and hands each one to a shared pool of worker threads
 * as a DealBusinessTask. It also keeps ClientSession's channel registry in step with the
 * connection lifecycle. The pool and its queue are static, so every channel using this handler
 * shares them. Connecting registers a new ClientChannel under the netty channel id. Closing
 * removes that ClientChannel and, when it still carries a GtPush, asks that push to reconnect.
 */
package com.gexin.rp.sdk.tcp.upstream;

import com.gexin.rp.sdk.base.uitls.StackTraceUtil;
import com.gexin.rp.sdk.tcp.client.GtPush;
import com.gexin.rp.sdk.tcp.protocol.Boundle;
import com.gexin.rp.sdk.tcp.util.ClientChannel;
import com.gexin.rp.sdk.tcp.util.ClientSession;
import com.gexin.rp.sdk.tcp.util.ClientStatus;
import com.gexin.rp.sdk.tcp.util.ConstantUtil;
import com.gexin.rp.sdk.tcp.util.DealBusinessTask;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * 将解码后的消息交给线程池处理，并维护通道的连接与关闭
 */
public class DealBusinessUPstreamHandler extends SimpleChannelUpstreamHandler {

	private static Logger logger = Logger.getLogger(DealBusinessUPstreamHandler.class);
	/**
	 * Public so ClientStatus can report its size. The queue is created without a capacity, so its
	 * own bound is Integer.MAX_VALUE, and the size check in messageReceived is what limits it.
	 */
	public static final LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Copied from ConstantUtil when this class loads, so later changes to
	 * ConstantUtil.upMessageQueueSize are not seen here; the field itself can still be reassigned.
	 */
	public static int queueSizeMax = ConstantUtil.upMessageQueueSize;

	/**
	 * Fixed pool of twice the processor count, e.g. 8 threads on 4 cores. Core and maximum sizes
	 * are equal, so extra tasks wait in the queue rather than start more threads. CallerRunsPolicy
	 * only runs a task on the calling I/O thread when the executor rejects it.
	 */
	private static ThreadPoolExecutor exec = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors() * 2,
			Runtime.getRuntime().availableProcessors() * 2, 60L, TimeUnit.SECONDS, taskQueue,
			new ThreadFactory() {
				final AtomicLong threadNumber = new AtomicLong(1);

				@Override
				public Thread newThread(Runnable r) {
					// Threads are named DealBusiness-thread-1, -2 and so on, and as daemons they
					// do not keep the JVM alive.
					Thread t = new Thread(r, "DealBusiness-thread-" + threadNumber.getAndIncrement());
					t.setDaemon(true);
					t.setPriority(Thread.NORM_PRIORITY);
					return t;
				}
			}, new ThreadPoolExecutor.CallerRunsPolicy());

	@SuppressWarnings("unchecked")
	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		// receive null
		if (e.getMessage() == null) {
			return;
		}

		// Only lists are dispatched, and each element is cast to Boundle unchecked; other message
		// types just pass through.
		if (e.getMessage() instanceof List) {
			List<Boundle> boundles = (List<Boundle>) e.getMessage();
			for (Boundle boundle : boundles) {
				// 每个boundle 交给线程池处理，队列已满时丢弃
				if (taskQueue.size() < queueSizeMax) {
					// With the default limit of 200000, a packet that arrives when 199999 tasks
					// are waiting is queued, and one that arrives at 200000 is dropped.
					exec.execute(new DealBusinessTask(e.getChannel(), boundle));
				} else {
					// A dropped packet is only counted, so a request waiting for that reply gets
					// no result from it.
					ClientStatus.discardedNotifys.incrementAndGet();
				}
			}
		}

		// The event is forwarded in every case, so later handlers still see it.
		super.messageReceived(ctx, e);
	}

	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		// 通道加入集合
		ClientChannel channel = new ClientChannel(e.getChannel());
		// DecodeUpstreamHandler and DealBusinessTask look up the ClientChannel by this same id, so
		// registration has to happen before any data is decoded.
		ClientSession.addChannel(e.getChannel().getId(), channel);

		super.channelConnected(ctx, e);
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		// 通道删除
		ClientChannel channel = ClientSession.removeChannel(e.getChannel().getId());
		// 重连
		if (channel != null) {
			// removeChannel has already closed the ClientChannel with reconnect allowed. Its push
			// is therefore still set unless an earlier close(false) cleared it.
			GtPush push = channel.getPush();
			if (push != null) {
				push.reconnect();
			}
		}
		super.channelClosed(ctx, e);
	}

	@Override
	public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		super.channelDisconnected(ctx, e);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		// Only logs the cause; the channel is not closed here and the event is not passed on.
		logger.error("DealBusinessUPstreamHandler: " + StackTraceUtil.getStackTrace(e.getCause()));
	}

}
