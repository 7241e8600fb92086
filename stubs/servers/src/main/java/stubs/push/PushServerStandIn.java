/*
 * Stand-in for the push server that com.gexin.rp.sdk.tcp.client.GtPush talks to (the real one is a hosted
 * service that can't be had here). Written from the client's calls; listens on loopback only.
 *
 *   TCP (frames of com.gexin.rp.sdk.tcp.protocol.Body): checks GtAuth against SignUtil's rule (or answers
 *   code 5 with the redirect host when one is set), then answers each request from its content: a message id
 *   per push, a task id per batch task, a result per target of a list, end and stop of a known task only.
 *   After each single push the receiving client "answers" with a ServerNotify; the ack is logged.
 *   HTTP: POST / is the app-push API of com.gexin.rp.sdk.http.IGtPush (signed JSON in, JSON out);
 *   GET /drop closes every TCP connection (to try reconnecting).
 *
 * Run: ./run stubs.push.PushServerStandIn <tcpPort> <httpPort> <appKey> <masterSecret> [bindHost [redirectHost]]
 */
package stubs.push;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gexin.rp.sdk.base.uitls.SignUtil;
import com.gexin.rp.sdk.dto.GtReq;
import com.gexin.rp.sdk.tcp.protocol.Body;
import com.gexin.rp.sdk.tcp.protocol.Boundle;
import com.google.protobuf.AbstractMessage;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class PushServerStandIn {

	private static final String OPEN = "open", ENDED = "ended", STOPPED = "stopped";

	private final String appKey;
	private final String masterSecret;
	private final ServerSocket tcp;
	private final HttpServer http;
	private volatile String redirectHost;
	private final AtomicInteger ids = new AtomicInteger();
	/** open connections, true once authenticated */
	private final Map<Socket, Boolean> connections = new ConcurrentHashMap<>();
	private final Map<String, String> tasks = new ConcurrentHashMap<>();
	private final Set<String> pendingNotifies = ConcurrentHashMap.newKeySet();
	private final List<String> acks = new CopyOnWriteArrayList<>();
	private final List<JSONObject> appPushes = new CopyOnWriteArrayList<>();

	public PushServerStandIn(String bindHost, int tcpPort, int httpPort, String appKey, String masterSecret) throws IOException {
		this.appKey = appKey;
		this.masterSecret = masterSecret;
		InetAddress bind = InetAddress.getByName(bindHost);
		tcp = new ServerSocket(tcpPort, 50, bind);
		http = HttpServer.create(new InetSocketAddress(bind, httpPort), 0);
		http.createContext("/", this::serveHttp);
		http.start();
		Thread acceptor = new Thread(this::accept, "push-standin-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getTcpPort() {
		return tcp.getLocalPort();
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	/** Auth is answered with code 5 and this host from now on (null: normal auth). */
	public void setRedirect(String host) {
		redirectHost = host;
	}

	/** seqIds of the notifications the client has acknowledged */
	public List<String> getAcks() {
		return acks;
	}

	/** JSON bodies of the app pushes received over HTTP */
	public List<JSONObject> getAppPushes() {
		return appPushes;
	}

	public int authenticatedConnections() {
		int n = 0;
		for (Boolean authed : connections.values()) {
			n += authed ? 1 : 0;
		}
		return n;
	}

	public int dropConnections() {
		int n = 0;
		for (Socket socket : connections.keySet()) {
			connections.remove(socket);
			closeQuietly(socket);
			n++;
		}
		return n;
	}

	public void close() {
		http.stop(0);
		closeQuietly(tcp);
		dropConnections();
	}

	private void accept() {
		while (!tcp.isClosed()) {
			try {
				Socket socket = tcp.accept();
				connections.put(socket, false);
				Thread t = new Thread(() -> serve(socket), "push-standin-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket socket) {
		try (DataInputStream in = new DataInputStream(socket.getInputStream());
				DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
			while (true) {
				int length = in.readInt();
				byte[] frame = new byte[4 + length];
				ByteBuffer.wrap(frame).putInt(length);
				in.readFully(frame, 4, length);
				Boundle boundle = new Boundle();
				boundle.desrialize(ByteBuffer.wrap(frame));
				AbstractMessage cmd = ((Body) boundle.getBody()).getCmd();
				if (cmd == null) {
					continue; // heartbeat
				}
				AbstractMessage reply = answer(socket, cmd, out);
				if (reply != null) {
					send(out, reply);
				}
			}
		} catch (Exception e) {
			// connection closed or broken frame
		} finally {
			connections.remove(socket);
			closeQuietly(socket);
		}
	}

	private AbstractMessage answer(Socket socket, AbstractMessage cmd, DataOutputStream out) throws IOException {
		if (cmd instanceof GtReq.GtAuth) {
			return auth(socket, (GtReq.GtAuth) cmd);
		}
		if (cmd instanceof GtReq.ServerNotifyResult) {
			String seqId = ((GtReq.ServerNotifyResult) cmd).getSeqId();
			if (pendingNotifies.remove(seqId)) {
				acks.add(seqId);
				log("ack " + seqId);
			}
			return null;
		}
		boolean authed = Boolean.TRUE.equals(connections.get(socket));
		if (cmd instanceof GtReq.PushMMPSingleMessage) {
			GtReq.PushMMPSingleMessage single = (GtReq.PushMMPSingleMessage) cmd;
			GtReq.Target target = single.getTarget();
			String to = target.getClientId().isEmpty() ? target.getAlias() : target.getClientId();
			String refused = !authed ? "not authenticated" : to.isEmpty() ? "no target"
					: single.getMessage().getExtraData().isEmpty() ? "empty content" : null;
			if (refused != null) {
				return failed(single.getSeqId(), refused);
			}
			int id = ids.incrementAndGet();
			String msgId = "MSG-" + id;
			GtReq.PushResult result = GtReq.PushResult.newBuilder().setResult(GtReq.PushResult.EPushResult.successed)
					.setTaskId("OSS-" + id).setMessageId(msgId).setTarget(to).setSeqId(single.getSeqId()).build();
			send(out, result);
			// the client's receipt comes back as an up-message
			String notifyId = "N-" + id;
			pendingNotifies.add(notifyId);
			send(out, GtReq.ServerNotify.newBuilder().setSeqId(notifyId).setInfo("received " + msgId + " by " + to)
					.setExtradata(ByteString.copyFromUtf8(single.getMessage().getExtraData())).build());
			return null;
		}
		if (cmd instanceof GtReq.StartMMPBatchTask) {
			GtReq.StartMMPBatchTask start = (GtReq.StartMMPBatchTask) cmd;
			if (!authed || start.getMessage().getExtraData().isEmpty()) {
				return failed(start.getSeqId(), authed ? "empty content" : "not authenticated");
			}
			String taskId = "OSL-" + ids.incrementAndGet();
			tasks.put(taskId, OPEN);
			log("task " + taskId + " group '" + start.getTaskGroupName() + "' expire " + start.getExpire());
			return GtReq.PushResult.newBuilder().setResult(GtReq.PushResult.EPushResult.successed).setTaskId(taskId)
					.setSeqId(start.getSeqId()).build();
		}
		if (cmd instanceof GtReq.PushListMessage) {
			GtReq.PushListMessage list = (GtReq.PushListMessage) cmd;
			String state = tasks.get(list.getTaskId());
			GtReq.PushListResult.Builder results = GtReq.PushListResult.newBuilder().setSeqId(list.getSeqId());
			for (GtReq.Target target : list.getTargetsList()) {
				String to = target.getClientId().isEmpty() ? target.getAlias() : target.getClientId();
				GtReq.PushResult.Builder result = GtReq.PushResult.newBuilder().setTaskId(list.getTaskId()).setTarget(to);
				if (!authed || !OPEN.equals(state) || to.isEmpty()) {
					result.setResult(GtReq.PushResult.EPushResult.failed)
							.setInfo(!authed ? "not authenticated" : state == null ? "unknown task" : to.isEmpty() ? "no target" : "task " + state);
				} else {
					result.setResult(GtReq.PushResult.EPushResult.successed).setMessageId("MSG-" + ids.incrementAndGet());
				}
				results.addResults(result);
			}
			return results.build();
		}
		if (cmd instanceof GtReq.EndBatchTask) {
			GtReq.EndBatchTask end = (GtReq.EndBatchTask) cmd;
			if (!authed || !tasks.replace(end.getTaskId(), OPEN, ENDED)) {
				return failed(end.getSeqId(), authed ? "unknown or closed task" : "not authenticated");
			}
			return GtReq.PushResult.newBuilder().setResult(GtReq.PushResult.EPushResult.success_endBatch)
					.setTaskId(end.getTaskId()).setSeqId(end.getSeqId()).build();
		}
		if (cmd instanceof GtReq.StopBatchTask) {
			GtReq.StopBatchTask stop = (GtReq.StopBatchTask) cmd;
			boolean known = authed && appKey.equals(stop.getAppkey()) && tasks.replace(stop.getTaskId(), STOPPED) != null;
			return GtReq.StopBatchTaskResult.newBuilder().setResult(known).setInfo(known ? "" : "unknown task")
					.setSeqId(stop.getSeqId()).build();
		}
		log("unexpected " + cmd.getClass().getSimpleName());
		return null;
	}

	private GtReq.GtAuthResult auth(Socket socket, GtReq.GtAuth auth) {
		int code;
		if (auth.getSign().isEmpty()) {
			code = 1;
		} else if (auth.getAppkey().isEmpty()) {
			code = 2;
		} else if (auth.getTimestamp() == 0) {
			code = 3;
		} else if (!appKey.equals(auth.getAppkey())
				|| !SignUtil.getSign(appKey, masterSecret, auth.getTimestamp()).equals(auth.getSign())) {
			code = 4;
		} else {
			code = redirectHost != null ? 5 : 0;
		}
		connections.replace(socket, code == 0);
		log("auth " + auth.getAppkey() + " code " + code);
		GtReq.GtAuthResult.Builder result = GtReq.GtAuthResult.newBuilder().setCode(code).setSeqId(auth.getSeqId());
		if (code == 5) {
			result.setRedirectAddress(redirectHost);
		}
		return result.build();
	}

	private static GtReq.PushResult failed(String seqId, String info) {
		return GtReq.PushResult.newBuilder().setResult(GtReq.PushResult.EPushResult.failed).setInfo(info).setSeqId(seqId).build();
	}

	private static void send(DataOutputStream out, AbstractMessage message) throws IOException {
		synchronized (out) {
			out.write(Body.toFrame(message));
			out.flush();
		}
	}

	private void serveHttp(HttpExchange exchange) throws IOException {
		JSONObject answer = new JSONObject();
		if ("GET".equals(exchange.getRequestMethod()) && "/drop".equals(exchange.getRequestURI().getPath())) {
			answer.put("dropped", dropConnections());
		} else if ("POST".equals(exchange.getRequestMethod())) {
			JSONObject request = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			long timestamp = request.getLongValue("timestamp");
			if (!appKey.equals(request.getString("appkey"))
					|| !SignUtil.getSign(appKey, masterSecret, timestamp).equals(request.getString("sign"))) {
				answer.put("result", "sign_error");
			} else if (request.getString("extraData") == null || request.getString("extraData").isEmpty()) {
				answer.put("result", "failed");
				answer.put("info", "empty content");
			} else {
				appPushes.add(request);
				String taskId = "OSA-" + ids.incrementAndGet();
				tasks.put(taskId, OPEN);
				answer.put("result", "ok");
				answer.put("taskId", taskId);
				log("app push " + taskId + " to " + request.getString("appId") + " offlineExpireTime "
						+ request.getLongValue("offlineExpireTime"));
			}
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static void log(String line) {
		System.out.println("[push stand-in] " + line);
	}

	private static void closeQuietly(java.io.Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// already closed
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("usage: PushServerStandIn <tcpPort> <httpPort> <appKey> <masterSecret> [bindHost [redirectHost]]");
			System.exit(2);
		}
		PushServerStandIn server = new PushServerStandIn(args.length > 4 ? args[4] : "127.0.0.1", Integer.parseInt(args[0]),
				Integer.parseInt(args[1]), args[2], args[3]);
		if (args.length > 5) {
			server.setRedirect(args[5]);
		}
		log("listening on tcp " + server.getTcpPort() + ", http " + server.getHttpPort());
		Thread.currentThread().join();
	}
}
