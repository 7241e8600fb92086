/*
 * Keeps the process-wide registry of ClientChannels keyed by netty channel id. It also runs one
 * daemon heartbeat thread, started when the class loads. Every heartBeatInterval milliseconds
 * (30000 by default) the thread closes each channel not yet authenticated and sends a heartbeat on
 * each channel still open. removeChannel closes the channel it removes, with reconnect allowed.
 */
package com.gexin.rp.sdk.tcp.util;

import java.util.concurrent.ConcurrentHashMap;

public class ClientSession {

	private static ConcurrentHashMap<Integer, ClientChannel> channels = new ConcurrentHashMap<Integer, ClientChannel>();

	/**
	 * Copied at class load, so later changes to ConstantUtil.heartBeatInterval are not seen.
	 */
	private static long heartBeatInterval = ConstantUtil.heartBeatInterval;

	static {
		Thread heartbeatThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						for (Integer key : channels.keySet()) {
							try {
								ClientChannel channel = channels.get(key);
								// 未验证成功，关闭通道
								if (!channel.isAuthSuccess()) {
									channel.close();
								}
								// 发送心跳信息
								if (!channel.isClose()) {
									// Sends a heartbeat and increments the channel's heartbeat
									// count.
									channel.write(null);
								}
							} catch (Exception e) {
								// A failure on one channel skips only that channel.
								continue;
							}
						}
					} catch (Exception e) {
						try {
							Thread.sleep(heartBeatInterval);
						} catch (InterruptedException e1) {
						}
						continue;
					} catch (Throwable e) {
						try {
							Thread.sleep(heartBeatInterval);
						} catch (InterruptedException e1) {
						}
						// A Throwable that is not an Exception ends this thread after one pause,
						// and nothing here starts another heartbeat thread.
						throw e;
					}
					try {
						Thread.sleep(heartBeatInterval);
					} catch (InterruptedException e) {
					}
				}
			}
		}, "sdk-heartbeat-thread");
		heartbeatThread.setDaemon(true);
		heartbeatThread.setPriority(Thread.NORM_PRIORITY);
		heartbeatThread.start();
	}

	public static void addChannel(Integer id, ClientChannel channel) {
		channels.put(id, channel);
	}

	public static ClientChannel getChannel(Integer id) {
		return channels.get(id);
	}

	public static ClientChannel removeChannel(Integer id) {
		ClientChannel channel = channels.remove(id);
		if (channel != null) {
			channel.close();
		}
		return channel;
	}
}
