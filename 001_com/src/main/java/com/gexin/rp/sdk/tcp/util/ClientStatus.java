/*
 * Exposes SDK counters as a management bean through the softee annotations. The counters are
 * received notifications, notifications dropped because the up-message queue was full, and single
 * and list pushes. It also reports the live size of DealBusinessUPstreamHandler's task queue. The
 * counters are static and are updated directly by other classes such as DealBusinessTask and
 * DealBusinessUPstreamHandler; the single instance only serves the getters.
 */
package com.gexin.rp.sdk.tcp.util;

import com.gexin.rp.sdk.tcp.upstream.DealBusinessUPstreamHandler;

import java.util.concurrent.atomic.AtomicInteger;

import org.softee.management.annotation.Description;
import org.softee.management.annotation.MBean;
import org.softee.management.annotation.ManagedAttribute;

/**
 * @desc : 客户端状态信息
 */
@MBean
@Description("MBean for Client status")
public class ClientStatus {
	private static ClientStatus instance;

	public static final AtomicInteger receivedNotifys = new AtomicInteger(0);
	public static final AtomicInteger discardedNotifys = new AtomicInteger(0);
	public static final AtomicInteger singleMsgs = new AtomicInteger(0);
	public static final AtomicInteger listMsgs = new AtomicInteger(0);

	static {
		instance = new ClientStatus();
	}

	private ClientStatus() {
	}

	public static ClientStatus getInstace() {
		return instance;
	}

	@ManagedAttribute
	@Description("receive up-message nums")
	public int getUpMessages() {
		return receivedNotifys.get();
	}

	@ManagedAttribute
	@Description("up-message queue size, waiting to deal message nums")
	public int getUpMessageQueueSize() {
		// Read live from the shared queue, so it counts tasks still waiting, not those running.
		return DealBusinessUPstreamHandler.taskQueue.size();
	}

	@ManagedAttribute
	@Description("discard up-message nums")
	public int getUpMessageDiscardNums() {
		return discardedNotifys.get();
	}

	@ManagedAttribute
	@Description("push single message nums")
	public int getPushSingleMessages() {
		return singleMsgs.get();
	}

	@ManagedAttribute
	@Description("push list message nums")
	public int getPushListMessages() {
		return listMsgs.get();
	}
}
