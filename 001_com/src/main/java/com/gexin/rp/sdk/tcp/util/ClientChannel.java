/*
 * Wraps one netty channel with the state the SDK keeps per connection. That state is the partly
 * decoded Boundle, the owning GtPush, the notification handler, the auth and closed flags, a
 * heartbeat count and the pending requests keyed by sequence id. write(message, seqId) registers
 * an InvokeFuture before writing, then blocks until DealBusinessTask completes it with the
 * matching reply, and converts that reply into a map. close completes every pending future with a
 * failed result, so waiting callers return.
 */
package com.gexin.rp.sdk.tcp.util;

import com.gexin.rp.sdk.dto.GtReq;
import com.gexin.rp.sdk.tcp.ReceptionHandler;
import com.gexin.rp.sdk.tcp.client.GtPush;
import com.gexin.rp.sdk.tcp.protocol.Boundle;
import com.google.protobuf.AbstractMessage;

import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.channel.Channel;

/**
 * 客户端通道，保存netty channel、GtPush、接收消息的处理Handler以及等待响应的请求
 */
public class ClientChannel {

	private Channel channel;

	/**
	 * Holds the packet being decoded across reads; DecodeUpstreamHandler replaces it as packets
	 * complete.
	 */
	private Boundle boundle = new Boundle();

	private ReceptionHandler receptionHandler;

	private GtPush push;
	// read timeout: seconds
	private int readTimeout = ConstantUtil.read_timeout;
	// auth state
	private AtomicBoolean authSuccess = new AtomicBoolean(false);
	// read timeout or channel close
	private AtomicBoolean isClosed = new AtomicBoolean(false);
	// heartbeat nums
	private AtomicInteger heartbeatNum = new AtomicInteger(0);

	// invoke future map
	private ConcurrentHashMap<String, InvokeFuture<AbstractMessage>> futures = new ConcurrentHashMap<String, InvokeFuture<AbstractMessage>>();

	public ClientChannel(Channel channel) {
		this.channel = channel;
	}

	public void setBoundle(Boundle boundle) {
		this.boundle = boundle;
	}

	public Boundle getBoundle() {
		return boundle;
	}

	public ReceptionHandler getReceptionHandler() {
		return receptionHandler;
	}

	public void setReceptionHandler(ReceptionHandler handler) {
		this.receptionHandler = handler;
	}

	public GtPush getPush() {
		return push;
	}

	public void setPush(GtPush push) {
		this.push = push;
	}

	/**
	 * Counts heartbeats sent since the last real message: write(null) increments it, and any
	 * non-null write resets it to 0.
	 */
	public AtomicInteger getHeartbeatNum() {
		return heartbeatNum;
	}

	/**
	 * Registering the same seqId twice replaces the earlier future, which then gets no result
	 * through this map.
	 */
	public InvokeFuture<AbstractMessage> addRequest(String seqId) {
		InvokeFuture<AbstractMessage> future = new InvokeFuture<AbstractMessage>();
		futures.put(seqId, future);
		return future;
	}

	/**
	 * A null id returns null here rather than reaching the map, which rejects null keys.
	 */
	public InvokeFuture<AbstractMessage> getRequest(String seqId) {
		if (seqId == null) {
			return null;
		}
		return futures.get(seqId);
	}

	public InvokeFuture<AbstractMessage> removeRequest(String seqId) {
		if (seqId == null) {
			return null;
		}
		return futures.remove(seqId);
	}

	/**
	 * A null message means a heartbeat, so the string "heartbeat" is written instead. Once close
	 * has run, every write throws ClosedChannelException.
	 */
	public void write(AbstractMessage message) throws Exception {
		if (isClose()) {
			throw new ClosedChannelException();
		}
		if (message != null) {
			channel.write(message);
			heartbeatNum.getAndSet(0);
		} else {
			channel.write("heartbeat");
			heartbeatNum.getAndIncrement();
		}
	}

	/**
	 * Waits up to readTimeout seconds (5 by default) for the reply with the same seqId. The future
	 * is registered before the write, so a fast reply still finds it. A RuntimeException leads to
	 * up to two more attempts on the same future, while checked exceptions are wrapped and
	 * rethrown. The future is removed on every path out.
	 */
	public Map<String, Object> write(AbstractMessage message, String seqId) {
		InvokeFuture<AbstractMessage> future = addRequest(seqId);
		Map<String, Object> response = new HashMap<String, Object>();
		AbstractMessage result = null;
		try {
			write(message);
			result = future.getResult(readTimeout, TimeUnit.SECONDS);
		} catch (RuntimeException e) {
			// Each retry resends the same message. If both retries also fail with
			// RuntimeException, result stays null and the method ends with "read time out".
			for (int i = 0; i < 2; i++) {
				try {
					write(message);
					result = future.getResult(readTimeout, TimeUnit.SECONDS);
					break;
				} catch (RuntimeException e1) {
					continue;
				} catch (Exception e1) {
					removeRequest(seqId);
					throw new RuntimeException(e1);
				}
			}
		} catch (Exception e) {
			removeRequest(seqId);
			throw new RuntimeException(e);
		}
		removeRequest(seqId);

		// Maps the auth code to info text. Code 0 with info longer than one character is reported
		// as code "4" carrying that info, e.g. code 0 with info "xy" gives code "4" and info "xy".
		// Codes outside 0 to 5 leave only the code in the map.
		if (result instanceof GtReq.GtAuthResult) {
			GtReq.GtAuthResult authResult = (GtReq.GtAuthResult) result;

			response.put("code", String.valueOf(authResult.getCode()));
			if (authResult.getCode() == 0) {
				if (authResult.getInfo().length() > 1) {
					response.put("info", authResult.getInfo());
					response.put("code", "4");
				} else {
					response.put("info", "success");
				}
			} else if (authResult.getCode() == 1) {
				response.put("info", "failed_noSign");
			} else if (authResult.getCode() == 2) {
				response.put("info", "failed_noAppkey");
			} else if (authResult.getCode() == 3) {
				response.put("info", "failed_noTimestamp");
			} else if (authResult.getCode() == 4) {
				response.put("info", "appKey or mastsecret error");
			} else if (authResult.getCode() == 5) {
				// 返回另外一台服务器的地址
				response.put("info", "success");
				// Code 5 counts as success and also carries the address to use instead.
				response.put("redirectAddress", authResult.getRedirectAddress());
			}
		} else if (result instanceof GtReq.PushResult) {
			GtReq.PushResult pushResult = (GtReq.PushResult) result;
			response.put("taskId", pushResult.getTaskId());
			response.put("msgId", pushResult.getMessageId());
			response.put("result", pushResult.getResult().toString());
			response.put("clientId", pushResult.getTarget());
			response.put("info", pushResult.getInfo());
		} else if (result instanceof GtReq.PushListResult) {
			GtReq.PushListResult pushListResult = (GtReq.PushListResult) result;
			List<GtReq.PushResult> pushResults = pushListResult.getResultsList();

			// Takes the first non-empty task id and uses it for every later entry, e.g. ids "",
			// "t1", "t2" give "", "t1", "t1".
			String taskId = null;
			List<Map<String, Object>> pushList = new ArrayList<Map<String, Object>>();
			for (GtReq.PushResult pushResult : pushResults) {
				Map<String, Object> map = new HashMap<String, Object>();
				if (taskId == null || taskId.length() == 0) {
					taskId = pushResult.getTaskId();
				}

				map.put("taskId", taskId);
				map.put("msgId", pushResult.getMessageId());
				map.put("result", pushResult.getResult().toString());
				map.put("clientId", pushResult.getTarget());
				map.put("info", pushResult.getInfo());

				pushList.add(map);
			}
			response.put("results", pushList);
			response.put("taskId", taskId);

		} else if (result instanceof GtReq.StopBatchTaskResult) {
			GtReq.StopBatchTaskResult stopTaskResult = (GtReq.StopBatchTaskResult) result;
			response.put("result", stopTaskResult.getResult());
			response.put("info", stopTaskResult.getInfo());
		} else if (result == null) {
			throw new RuntimeException("read time out");
		}
		return response;
	}

	public void close() {
		close(true);
	}

	/**
	 * With reConnectflag false the push is dropped, so a later channelClosed finds no push and
	 * does not reconnect.
	 */
	public void close(boolean reConnectflag) {
		if (!reConnectflag) {
			setPush(null);
		}
		setAuthSuccess(false);
		setClosed(true);
		if (channel != null) {
			try {
				// Errors from the netty close are ignored so the pending futures below are still
				// completed.
				channel.close();
			} catch (Exception e) {
			}
		}
		for (String key : futures.keySet()) {
			InvokeFuture<AbstractMessage> future = futures.get(key);
			if (future != null) {
				// Each waiting request gets a failed PushResult carrying its own seqId, so
				// write(message, seqId) returns a push-result map with "connection is closed"
				// instead of waiting out the timeout, even for an auth request.
				GtReq.PushResult result = GtReq.PushResult.newBuilder().setInfo("connection is closed").setMessageId("")
						.setResult(GtReq.PushResult.EPushResult.failed).setTaskId("").setTarget("").setSeqId(key)
						.build();
				future.setResult(result);
			}
		}
		futures.clear();
	}

	public boolean isClose() {
		return this.isClosed.get();
	}

	public void setClosed(boolean flag) {
		isClosed.getAndSet(flag);
	}

	public void setAuthSuccess(boolean flag) {
		authSuccess.getAndSet(flag);
	}

	public boolean isAuthSuccess() {
		return authSuccess.get();
	}

}
