/*
 * Keeps one TCP push client per appKey that opens a pool of Netty channels to a push server,
 * authenticates each channel with a signed request, and sends single, list and batch-task requests
 * over a channel picked round-robin. getInstance builds the client; its constructor starts a
 * daemon reconnect thread and then opens the channels, and callers then call connect to
 * authenticate them before pushing. The flags needRetry, authSuccess and normalClosed link the
 * reconnect thread with connect, getChannel and close: a failed connect sets needRetry and wakes
 * the thread, which rebuilds the pool through reconnect. App-wide pushes go to an HTTP client that
 * the six-argument getInstance registers per appKey.
 */
package com.gexin.rp.sdk.tcp.client;

import com.gexin.rp.sdk.base.IBatch;
import com.gexin.rp.sdk.base.IIGtPush;
import com.gexin.rp.sdk.base.IListProvider;
import com.gexin.rp.sdk.base.IPushEventListener;
import com.gexin.rp.sdk.base.IPushResult;
import com.gexin.rp.sdk.base.impl.AppMessage;
import com.gexin.rp.sdk.base.impl.GroupMessage;
import com.gexin.rp.sdk.base.impl.ListMessage;
import com.gexin.rp.sdk.base.impl.PushResult;
import com.gexin.rp.sdk.base.impl.SingleMessage;
import com.gexin.rp.sdk.base.impl.Target;
import com.gexin.rp.sdk.base.uitls.SignUtil;
import com.gexin.rp.sdk.base.uitls.StackTraceUtil;
import com.gexin.rp.sdk.dto.GtReq;
import com.gexin.rp.sdk.exceptions.PushSingleException;
import com.gexin.rp.sdk.http.IGtPush;
import com.gexin.rp.sdk.tcp.ReceptionHandler;
import com.gexin.rp.sdk.tcp.util.ClientChannel;
import com.gexin.rp.sdk.tcp.util.ClientSession;
import com.gexin.rp.sdk.tcp.util.ClientStatus;
import com.gexin.rp.sdk.tcp.util.ConstantUtil;
import com.gexin.rp.sdk.tcp.util.MBeanUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;

/**
 * SDK服务类 提供推送接口等。
 */
public class GtPush extends NettyClient implements IIGtPush {

	private static Logger logger = Logger.getLogger(GtPush.class);

	/**
	 * Set when the pool must be rebuilt; it is also the monitor the reconnect thread waits on and
	 * reconnectStart notifies, so both must synchronize on this same object.
	 */
	private AtomicBoolean needRetry = new AtomicBoolean(false);

	/**
	 * Serializes reconnect so the reconnect thread and a caller inside getChannel never rebuild
	 * channelList at the same time; the monitor is reentrant, so connect may call reconnect from
	 * inside reconnect.
	 */
	private Object reconnectLock = new Object();

	/**
	 * Replaced by connect when the server answers authentication with code "5", so the next
	 * initConnect dials the redirect address.
	 */
	private String host;

	private int port;

	private String appKey;

	private String masterSecret;

	private ReceptionHandler handler;

	/**
	 * 当前 appkey 下，连接的通道数
	 */
	private int channelNum = ConstantUtil.appId_channels;

	/**
	 * In seconds; initConnect converts it to a count of 10 ms polls.
	 */
	private int connectTimeout = ConstantUtil.connect_timeout;

	/**
	 * Replaced by a new list on each initConnect; connection tasks add to it while holding its
	 * monitor.
	 */
	private List<ClientChannel> channelList;

	/**
	 * Set only by close; it ends the reconnect loop and makes isNeedReconnect return false.
	 */
	private AtomicBoolean normalClosed = new AtomicBoolean(false);

	/**
	 * Counts reconnect attempts since the last successful auth; reconnect reads it before
	 * incrementing, so the fourth attempt in a row is the first to sleep 10 s.
	 */
	private AtomicInteger retryTimes = new AtomicInteger(0);

	/**
	 * Set when any channel authenticates in connect and cleared by initConnect; while it is true,
	 * reconnectStart does nothing.
	 */
	private AtomicBoolean authSuccess = new AtomicBoolean(false);

	private Thread retryThread;

	/**
	 * One client per appKey in the JVM; close removes the entry so a later getInstance builds a
	 * new client.
	 */
	private static ConcurrentHashMap<String, GtPush> pushInstances = new ConcurrentHashMap<String, GtPush>();

	/**
	 * Filled only by the six-argument getInstance; close does not remove these entries.
	 */
	private static ConcurrentHashMap<String, IGtPush> httpPushInstances = new ConcurrentHashMap<String, IGtPush>();

	/**
	 * Round-robin counter; masking with Integer.MAX_VALUE keeps the index non-negative after
	 * overflow, e.g. Integer.MIN_VALUE & MAX_VALUE = 0.
	 */
	private AtomicInteger channelIndex = new AtomicInteger(0);

	/**
	 * Shared by all instances for the parallel connect and auth tasks.
	 */
	private static ExecutorService exec = Executors.newCachedThreadPool();

	/**
	 * Private so that instances come from getInstance; the reconnect thread is running before
	 * initConnect, which may set needRetry when no channel comes up.
	 */
	private GtPush(String host, int port, String appKey, String masterSecret, ReceptionHandler handler) {
		this.host = host;
		this.port = port;
		this.appKey = appKey;
		this.masterSecret = masterSecret;
		this.handler = handler;
		
		// MBean registration errors are swallowed, so monitoring problems do not stop
		// construction.
		try {
			ClientStatus status = ClientStatus.getInstace();
			MBeanUtils.registerMBean(status, status.getClass().getPackage().getName(), status.getClass().getSimpleName());
		} catch (Exception e) {
		}

		initRetryThread();
		initConnect();

	}

	/**
	 * The thread waits on needRetry only while the flag is false, checking it inside the monitor,
	 * so a notify sent before the wait is not lost. reconnect does not clear the flag; only
	 * reconnectStop in initConnect does. While the flag stays true the loop calls reconnect again
	 * and again, slowed by its 10 s sleep. The interrupt sent by close breaks the wait, and the
	 * normalClosed check then ends the loop.
	 */
	private void initRetryThread() {
		retryThread = new Thread(new Runnable() {
			public void run() {
				while (normalClosed.get() == false) {
					try {
						synchronized (needRetry) {
							if (needRetry.get() == false) {
								needRetry.wait();
							}
						}
						reconnect();
					} catch (InterruptedException e) {
						// 停止线程
					} catch (Exception e) {
						logger.error("reconnect error" + StackTraceUtil.getStackTrace(e));
					}

				}
			}
		}, "reconnect thread");
		// A daemon thread does not keep the JVM alive after close is skipped.
		retryThread.setDaemon(true);
		retryThread.setPriority(Thread.NORM_PRIORITY);
		retryThread.start();
	}

	/**
	 * Later calls with the same appKey return the stored client and ignore the host, port, secret
	 * and handler they pass. putIfAbsent settles two racing callers by returning the first stored
	 * instance.
	 */
	public static GtPush getInstance(String host, int port, String appKey, String masterSecret, ReceptionHandler handler) {
		GtPush push = pushInstances.get(appKey);
		if (push == null) {
			GtPush temp = new GtPush(host, port, appKey, masterSecret, handler);
			push = pushInstances.putIfAbsent(appKey, temp);
			push = push == null ? temp : push;
		}

		return push;
	}

	/**
	 * If an HTTP client already exists for the appKey, httpUrl is ignored.
	 */
	public static GtPush getInstance(String host, int port, String appKey, String masterSecret, ReceptionHandler handler, String httpUrl) {
		GtPush push = getInstance(host, port, appKey, masterSecret, handler);

		if (httpPushInstances.get(appKey) == null) {
			httpPushInstances.putIfAbsent(appKey, new IGtPush(httpUrl, appKey, masterSecret));
		}

		return push;
	}

	/**
	 * Opens channelNum connections in parallel and waits up to one minute for all the tasks. It
	 * sets needRetry when no channel arrived and clears it otherwise, then resets the round-robin
	 * index. Channels are not authenticated here; connect does that.
	 */
	private void initConnect() {
		logger.debug("begin to connect to " + host + ":" + port);
		channelList = new ArrayList<ClientChannel>();
		// Cleared so the reconnectStart below is not suppressed by an earlier successful auth.
		authSuccess.getAndSet(false);
		final CountDownLatch latch = new CountDownLatch(channelNum);
		for (int i = 0; i < channelNum; i++) {
			exec.execute(new Runnable() {

				public void run() {
					try {
						// The ClientChannel is registered in ClientSession under the Netty channel
						// id outside this class, so the task polls for it every 10 ms;
						// connectTimeout 5 gives 5*1000/10 = 500 polls.
						ChannelFuture singleFuture = bootstrap.connect(new InetSocketAddress(host, port));
						Channel nettyChannel = singleFuture.getChannel();
						ClientChannel channel = ClientSession.getChannel(nettyChannel.getId());


						int num = 0;
						int sleepTime = 10;
						int maxTimes = connectTimeout * 1000 / sleepTime;
						while (channel == null && num++ < maxTimes) {
							
							try {
								Thread.sleep(sleepTime);
							} catch (InterruptedException e) {
							}
							
							channel = ClientSession.getChannel(nettyChannel.getId());
						}

						// A channel that never appears in ClientSession within the timeout is left
						// out of the pool.
						if (channel != null) {
							channel.setReceptionHandler(handler);
							channel.setPush(GtPush.this);
							synchronized (channelList) {
								channelList.add(channel);
							}
						}
					} catch (Exception e) {
					} finally {
						// Counting down in finally means a failed task does not hold the await
						// below for the full minute.
						latch.countDown();
					}
				}

			});

		}
		try {
			// If the minute runs out, whatever channels are in the list by then are used.
			latch.await(1, TimeUnit.MINUTES);
		} catch (InterruptedException e1) {
		}

		if (channelList.size() > 0) {
			reconnectStop();
			logger.debug("connect to " + host + ":" + port + " success");
		} else {
			reconnectStart();
			logger.debug("connect to " + host + ":" + port + " failed");

		}
		channelIndex.getAndSet(0);
	}

	@SuppressWarnings({ "unused"})
	public boolean connect() throws IOException {
		final long timeStamp = System.currentTimeMillis();
		final AtomicBoolean flag = new AtomicBoolean(false);
		final AtomicBoolean redirect = new AtomicBoolean(false);
		try {
			if (channelList == null || channelList.size() == 0) {
				return false;
			}

			logger.debug("begin to check auth");
			final String sign = SignUtil.getSign(appKey, masterSecret, timeStamp);
			// Closed channels count down at once so the latch can still reach zero.
			final CountDownLatch latch = new CountDownLatch(channelList.size());
			for (int i = 0; i < channelList.size(); i++) {
				final ClientChannel channel = channelList.get(i);
				if (channel.isClose()) {
					latch.countDown();
				} else {
					exec.execute(new Runnable() {

						public void run() {
							String seqId = UUID.randomUUID().toString();
							GtReq.GtAuth auth = GtReq.GtAuth.newBuilder().setAppkey(appKey).setSign(sign).setTimestamp(timeStamp).setSeqId(seqId).build();
							try {
								@SuppressWarnings("unchecked")
								Map<String, Object> response = (Map<String, Object>) channel.write(auth, seqId);

								if ("0".equals(response.get("code"))) {
									channel.setAuthSuccess(true);
									channel.setClosed(false);
									logger.debug("check auth success");
									flag.getAndSet(true);
								} else if ("5".equals(response.get("code"))) {
									String redirectAddress = (String) response.get("redirectAddress");
									// Written from pool threads; if several channels are
									// redirected, the last write wins.
									host = redirectAddress;
									redirect.getAndSet(true);
									channel.setAuthSuccess(false);
									logger.debug("appKey[" + appKey + "] need to redirect to host[" + host + "]");
								} else {
									channel.setAuthSuccess(false);
								}
							} catch (Exception e) {
								logger.error(StackTraceUtil.getStackTrace(e));
							} finally {
								latch.countDown();
							}

						}

					});
				}

			}
			try {
				latch.await(1, TimeUnit.MINUTES);
			} catch (Exception e) {
			}
			boolean authResult = flag.get();
			if (authResult) {
				authSuccess.getAndSet(true);
				retryTimes.getAndSet(0);
				// Resetting the count lets the next failure reconnect without the 10 s delay.
				return authResult;
			} else if (redirect.get()) {
				// No channel authenticated, so reconnect's isNeedReconnect prunes them all and
				// reconnects to the updated host.
				return reconnect();
			} else {
				reconnectStart();
				logger.debug("check auth failed");
				return authResult;
			}
		} catch (Exception e) {
			// Any unexpected error wakes the reconnect thread before it is rethrown as an
			// unchecked exception.
			reconnectStart();
			logger.error("check auth failed: " + StackTraceUtil.getStackTrace(e));
			throw new RuntimeException("host:[" + host + "]连接服务器失败:" + StackTraceUtil.getStackTrace(e), e);
		}
	}

	public void close() {
		// Set first so the reconnect thread and any reconnect call stop before the channels are
		// closed.
		normalClosed.getAndSet(true);

		closeForce();
		retryThread.interrupt();
		pushInstances.remove(appKey);

		super.close();
	}

	/**
	 * Entries stay in channelList; the next initConnect replaces the list.
	 */
	private void closeForce() {
		for (int i = 0; i < channelList.size(); i++) {
			ClientChannel channel = channelList.get(i);
			channel.close(false);
		}
	}

	private boolean checkChannel(ClientChannel channel) {
		if (channel.isClose() || !channel.isAuthSuccess()) {
			return false;
		}
		return true;

	}

	/**
	 * Tries up to channelList.size() round-robin picks and returns the first channel that is open
	 * and authenticated; with 3 channels and index 7 the first pick is 7 % 3 = 1. If none
	 * qualifies, it runs reconnect and returns the next round-robin entry of the rebuilt list
	 * without another check, or null if the list is empty. A null channel makes the caller's write
	 * fail inside its try block, which rethrows it as a RuntimeException.
	 */
	private ClientChannel getChannel() {
		ClientChannel channel = null;
		for (int i = 0; i < channelList.size(); i++) {
			channel = channelList.get((channelIndex.getAndIncrement() & Integer.MAX_VALUE) % channelList.size());
			
			if (checkChannel(channel)) {
				break;
			} else {
				channel = null;
			}
		}
		
		// 原始channel目标失败，需重连
		if(channel!=null)
		{
			return channel;
		}
		
		reconnect();
		
		// 重连后再获取通道
		if(channelList!=null && channelList.size()>0){
			return channelList.get((channelIndex.getAndIncrement() & Integer.MAX_VALUE) % channelList.size());
		}
		
		return null;
	}

	@SuppressWarnings("unchecked")
	public IPushResult pushMessageToSingle(SingleMessage message, Target target) {
		return pushMessageToSingle(message, target, null);
	}

	@SuppressWarnings("unchecked")
	public IPushResult pushMessageToSingle(SingleMessage message, Target target, String requestId) throws PushSingleException {
		if (requestId == null || "".equals(requestId.trim())) {
			requestId = UUID.randomUUID().toString();
		}

		com.gexin.rp.sdk.base.impl.PushResult pushResult = new com.gexin.rp.sdk.base.impl.PushResult();
		try {
			String seqId = UUID.randomUUID().toString();

			String extraData = message.getData().getTransmissionContent();
			extraData = extraData == null ? "" : extraData;
			GtReq.MMPMessage msg = GtReq.MMPMessage.newBuilder().setExtraData(extraData).setTransparent(message.getData().getTransparent()).setMsgOfflineExpire(message.getOfflineExpireTime())
					.setIsSync(message.isSync()).setIsOffline(message.isOffline()).setPriority(message.getPriority()).build();

			GtReq.Target gtTarget = GtReq.Target.newBuilder().setAppId(target.getAppId()).setClientId(target.getClientId() == null ? "" : target.getClientId()).setAlias(target.getAlias() == null ? "" : target.getAlias()).build();

			GtReq.PushMMPSingleMessage singleMessage = GtReq.PushMMPSingleMessage.newBuilder().setMessage(msg).setFilterBlack(message.isFilterBlack()).setTarget(gtTarget).setSeqId(seqId).build();
			ClientChannel channel = getChannel();

			Map<String, Object> response = (Map<String, Object>) channel.write(singleMessage, seqId);
	    
			ClientStatus.singleMsgs.incrementAndGet();
	    
			pushResult.setResponse(response);
			return pushResult;
		} catch (Exception e) {
			logger.error("host:[" + host + "]pushMessageToSingle:" + StackTraceUtil.getStackTrace(e));
			throw new RuntimeException("host:[" + host + "]推送失败:" + StackTraceUtil.getStackTrace(e), e);
		}
	}

	
	@SuppressWarnings("unchecked")
	public void pushMessageToList(ListMessage message, IListProvider listProvider, IPushEventListener listener) {
		try {
			String taskId = getContentId(message);
			int page = 0;
			while (true) {
				List<Target> targetList = listProvider.getClientList(page);
				if (targetList == null) {
					break;
				}

				IPushResult pushResult = pushMessageToList(taskId, targetList);
				listener.process(pushResult);
				page++;
			}

		} catch (Exception e) {
			logger.error("host:[" + host + "]pushMessageToList:" + StackTraceUtil.getStackTrace(e));
			throw new RuntimeException("host:[" + host + "]推送失败:" + StackTraceUtil.getStackTrace(e), e);
		}
	}

	public String getContentId(ListMessage message) {
		return getListMessageContentId(message, null);
	}

	public String getContentId(ListMessage message, String taskGroupName) {

		return getListMessageContentId(message, taskGroupName);
	}

	@SuppressWarnings({ "unchecked"})
	private String getListMessageContentId(ListMessage message, String taskGroupName) {
		String taskId = "";
		try {
			String seqId = UUID.randomUUID().toString();

			String extraData = message.getData().getTransmissionContent();
			extraData = extraData == null ? "" : extraData;
			GtReq.MMPMessage msg = GtReq.MMPMessage.newBuilder().setExtraData(extraData).setTransparent(message.getData().getTransparent()).setMsgOfflineExpire(message.getOfflineExpireTime())
					.setIsOffline(message.isOffline()).setPriority(message.getPriority()).build();

			taskGroupName = taskGroupName == null ? "" : taskGroupName;
			GtReq.StartMMPBatchTask startBatch = GtReq.StartMMPBatchTask.newBuilder().setMessage(msg).setExpire(72).setFilterBlack(message.isFilterBlack()).setSeqId(seqId).setTaskGroupName(taskGroupName).build();

			ClientChannel channel = getChannel();

			Map<String, Object> response = (Map<String, Object>) channel.write(startBatch, seqId);

			String result = (String) response.get("result");
			String info = (String) response.get("info");
			if (result.equalsIgnoreCase("failed")) {
				throw new Exception("Get taskId error. Info: " + info);
			}

			taskId = (String) response.get("taskId");
	
		} catch (Exception e) {
			logger.error("host:[" + host + "]getContentId:" + StackTraceUtil.getStackTrace(e));
			throw new RuntimeException("host:[" + host + "]获取taskId失败:" + StackTraceUtil.getStackTrace(e), e);
		}
		return taskId;
	}
	
	/**
	 * Returns true only when the server answers "success_endBatch"; any other result gives false,
	 * and errors are rethrown.
	 */
	public boolean cancelContentId(String taskId) {
		boolean success = false;
		try {
			String seqId = UUID.randomUUID().toString();

			com.gexin.rp.sdk.dto.GtReq.EndBatchTask endTask = com.gexin.rp.sdk.dto.GtReq.EndBatchTask.newBuilder().setTaskId(taskId).setSeqId(seqId).build();

			ClientChannel channel = getChannel();

			@SuppressWarnings("unchecked")
			Map<String, Object> response = (Map<String, Object>) channel.write(endTask, seqId);

			if ("success_endBatch".equals(response.get("result"))) {
				success = true;
			}
		} catch (Exception e) {
			logger.error("host:[" + host + "]cancleContentId:" + StackTraceUtil.getStackTrace(e));
			throw new RuntimeException("host:[" + host + "]取消taskId失败:" + StackTraceUtil.getStackTrace(e), e);
		}
		return success;
	}

	@SuppressWarnings("unchecked")
	public IPushResult pushMessageToList(String taskId, List<Target> targetList) {
		com.gexin.rp.sdk.base.impl.PushResult pushResult = new com.gexin.rp.sdk.base.impl.PushResult();
		try {
			String seqId = UUID.randomUUID().toString();
			List<GtReq.Target> targets = new ArrayList<GtReq.Target>();

			for (Target target : targetList) {
				GtReq.Target gtTarget = GtReq.Target.newBuilder().setAppId(target.getAppId()).setClientId(target.getClientId() == null ? "" : target.getClientId()).setAlias(target.getAlias() == null ? "" : target.getAlias()).build();
				targets.add(gtTarget);
			}

			GtReq.PushListMessage message = GtReq.PushListMessage.newBuilder().setTaskId(taskId).setSeqId(seqId).addAllTargets(targets).build();

			ClientChannel channel = getChannel();

			Map<String, Object> response = (Map<String, Object>) channel.write(message, seqId);

			ClientStatus.listMsgs.addAndGet(targetList.size());
			pushResult.setResponse(response);
			return pushResult;
		} catch (Exception e) {
			logger.error("host:[" + host + "]pushMessageToList:" + StackTraceUtil.getStackTrace(e));
			throw new RuntimeException("host:[" + host + "]pushMessageToList失败:" + StackTraceUtil.getStackTrace(e), e);
		}
	}

	/**
	 * Fails with a RuntimeException unless the client came from the six-argument getInstance.
	 */
	public IPushResult pushMessageToApp(AppMessage message) {
		IGtPush igtPush = getHttpPushInstance();
		// Converted to milliseconds for the HTTP call only; the caller's value is put back after it.
		long offlineExpireTime = message.getOfflineExpireTime();
		message.setOfflineExpireTime(offlineExpireTime * 1000L);
		try {
			return igtPush.pushMessageToApp(message);
		} finally {
			// Restored in finally, so the caller's message is unchanged even when the HTTP call
			// throws.
			message.setOfflineExpireTime(offlineExpireTime);
		}
	}

	/**
	 * Same seconds-to-milliseconds swap as the other overload, with a task group name passed
	 * through.
	 */
	public IPushResult pushMessageToApp(AppMessage message, String taskGroupName) {
		IGtPush igtPush = getHttpPushInstance();
		long offlineExpireTime = message.getOfflineExpireTime();
		message.setOfflineExpireTime(offlineExpireTime * 1000L);
		try {
			return igtPush.pushMessageToApp(message, taskGroupName);
		} finally {
			message.setOfflineExpireTime(offlineExpireTime);
		}
	}

	/**
	 * Returns true without doing anything if the client is closed or a usable channel remains.
	 * Otherwise it closes the old channels, opens and authenticates a new pool, and returns
	 * connect's result. Trace: retryTimes 3 gives a 10 s sleep, then the count becomes 4.
	 */
	public boolean reconnect() {
		synchronized (reconnectLock) {
			if (isNeedReconnect() == false) {
				return true;
			}

			closeForce();

			if (retryTimes.get() >= 3) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
				}
			}

			try {
				retryTimes.incrementAndGet();
				initConnect();
				return connect();
			} catch (IOException e) {
				logger.error("reconnect error", e);
				return false;
			}
		}

	}

	/**
	 * As a side effect, prunes closed and unauthenticated channels from channelList; it returns
	 * true only when none remain and the client is not closed.
	 */
	private boolean isNeedReconnect() {
		if (isNormalClosed()) {
			return false;
		}

		Iterator<ClientChannel> iter = channelList.iterator();
		while (iter.hasNext()) {
			ClientChannel channel = iter.next();
			if (channel.isClose() || !channel.isAuthSuccess()) {
				iter.remove();
			}
		}

		if (channelList.size() == 0) {
			return true;
		}
		return false;
	}

	private boolean isNormalClosed() {
		return normalClosed.get();
	}

	/**
	 * Does nothing once any channel has authenticated; failures after that are handled when
	 * getChannel calls reconnect directly.
	 */
	private void reconnectStart() {
		synchronized (needRetry) {
			if (authSuccess.get()) {
				return;
			}
			needRetry.getAndSet(true);
			try {
				needRetry.notifyAll();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Clearing the flag under the monitor makes the reconnect thread wait again on its next pass.
	 */
	private void reconnectStop() {
		synchronized (needRetry) {
			needRetry.getAndSet(false);
		}
	}

	@SuppressWarnings("unchecked")
	public boolean stop(String taskId) {
		try {
			String seqId = UUID.randomUUID().toString();

			GtReq.StopBatchTask message = GtReq.StopBatchTask.newBuilder().setTaskId(taskId).setSeqId(seqId).setAppkey(appKey).build();

			ClientChannel channel = getChannel();

			Map<String, Object> response = (Map<String, Object>) channel.write(message, seqId);
			
			if(response.get("result") == null || !(response.get("result") instanceof Boolean)) {
				return false;
			}
			
			return (Boolean)response.get("result");
		} catch (Exception e) {
			logger.error("host:[" + host + "]  stop task error." + StackTraceUtil.getStackTrace(e));
			throw new RuntimeException("host:[" + host + "] stop task error." + StackTraceUtil.getStackTrace(e), e);
		}
	}

	public IBatch getBatch() {
		throw new UnsupportedOperationException("not support now");
	}

	/**
	 * The message names the six-argument getInstance, the only method that registers the HTTP
	 * client.
	 */
	private IGtPush getHttpPushInstance() {
		IGtPush igtPush = httpPushInstances.get(appKey);
		if (igtPush == null) {
			throw new RuntimeException("HttpPushInstance Undefind, that may cause by doesn't use the method of "
					+ "\"GtPush getInstance(String host, int port, String appKey, String masterSecret, ReceptionHandler handler, String httpUrl)\" to get GtPush instance");
		}
		return igtPush;
	}

	public IPushResult pushMessageToGroup(String appId, GroupMessage gMessage) {
		return null;
	}
}
