/*
 * Processes one decoded packet on the worker pool. It completes the pending request whose seqId
 * matches the packet. For a ServerNotify it also counts the message, passes info and extradata
 * together with the channel's GtPush to the ReceptionHandler, and acknowledges it with a
 * ServerNotifyResult carrying the same seqId.
 */
package com.gexin.rp.sdk.tcp.util;

import com.gexin.rp.sdk.base.uitls.StackTraceUtil;
import com.gexin.rp.sdk.dto.GtReq;
import com.gexin.rp.sdk.tcp.ReceptionHandler;
import com.gexin.rp.sdk.tcp.protocol.Body;
import com.gexin.rp.sdk.tcp.protocol.Boundle;
import com.google.protobuf.AbstractMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;

/**
 * 处理服务端消息：唤醒等待响应的请求，并处理ServerNotify消息
 */
public class DealBusinessTask implements Runnable {

	private static Logger logger = Logger.getLogger(DealBusinessTask.class);

	private Channel nettychannel;

	private Boundle boundle;

	public DealBusinessTask(Channel nettychannel, Boundle boundle) {
		this.nettychannel = nettychannel;
		this.boundle = boundle;
	}

	@Override
	public void run() {
		try {

			Body body = (Body) boundle.getBody();
			AbstractMessage cmd = body.getCmd();

			// The ClientChannel is gone if the connection closed while this task waited in the
			// queue, and the packet is then dropped.
			ClientChannel channel = ClientSession.getChannel(nettychannel.getId());
			if(channel == null) {
				// 防止channel信息为空
				return;
			}

			// A reply whose seqId has no pending future, e.g. because write(message, seqId)
			// already gave up and removed it, completes nothing.
			InvokeFuture<AbstractMessage> future = channel.getRequest(body.getSeqId());
			if (future != null) {
				future.setResult(cmd);
			}

			// ServerNotify
			if (cmd instanceof GtReq.ServerNotify) {
				logger.debug("receive a ServerNotify message");
				ClientStatus.receivedNotifys.incrementAndGet();
				GtReq.ServerNotify notify = (GtReq.ServerNotify) cmd;
				Map<String, Object> message = new HashMap<String, Object>();
				message.put("info", notify.getInfo());
				// extradata is handed over as a raw byte array.
				message.put("extradata", notify.getExtradata().toByteArray());
				// get reception handler
				ReceptionHandler receptionHandler = channel.getReceptionHandler();
				if (receptionHandler != null) {
					// Handler errors are only logged, so the acknowledgement is still sent.
					try {
						receptionHandler.receive(channel.getPush(), message);
					} catch (Exception e) {
						logger.error(StackTraceUtil.getStackTrace(e));
					}
				}
				// confirmed ServerNotify to server
				GtReq.ServerNotifyResult notifyResult = GtReq.ServerNotifyResult.newBuilder()
						.setSeqId(notify.getSeqId()).build();
				// Sent even when no handler is set; if the channel has closed, write throws and
				// the error is logged below.
				channel.write(notifyResult);
			}
		} catch (Exception e) {
			// Catches every Exception so failures are logged rather than passed to the pool.
			logger.error(StackTraceUtil.getStackTrace(e));
		}
	}
}
