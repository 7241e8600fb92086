package com.gexin.rp.sdk.tcp.client;

import static org.junit.jupiter.api.Assertions.*;

import com.gexin.rp.sdk.base.IPushResult;
import com.gexin.rp.sdk.base.impl.AppMessage;
import com.gexin.rp.sdk.base.impl.ListMessage;
import com.gexin.rp.sdk.base.impl.SingleMessage;
import com.gexin.rp.sdk.base.impl.Target;
import com.gexin.rp.sdk.base.impl.Template;
import com.gexin.rp.sdk.tcp.ReceptionHandler;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.push.PushServerStandIn;

/** The push client's jobs through GtPush, as examples.PushExample joins them, against the stand-in server. */
class GtPushTest {
	private static final String SECRET = "secret";

	private final List<PushServerStandIn> servers = new ArrayList<>();
	private final List<GtPush> clients = new ArrayList<>();

	@AfterEach
	void tearDown() {
		clients.forEach(GtPush::close);
		servers.forEach(PushServerStandIn::close);
	}

	private PushServerStandIn server(String bindHost, int tcpPort, String appKey) throws Exception {
		PushServerStandIn server = new PushServerStandIn(bindHost, tcpPort, 0, appKey, SECRET);
		servers.add(server);
		return server;
	}

	private GtPush client(PushServerStandIn server, String host, String appKey, String secret, ReceptionHandler handler) {
		GtPush push = GtPush.getInstance(host, server.getTcpPort(), appKey, secret, handler,
				"http://127.0.0.1:" + server.getHttpPort() + "/");
		clients.add(push);
		return push;
	}

	private static Template template(String content) {
		Template template = new Template();
		template.setAppId("app");
		template.setTransmissionContent(content);
		return template;
	}

	private static SingleMessage single(String content) {
		SingleMessage message = new SingleMessage();
		message.setData(template(content));
		return message;
	}

	private static Target target(String clientId) {
		Target target = new Target();
		target.setAppId("app");
		target.setClientId(clientId);
		return target;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void job1AuthenticatesRefusesWrongSecretAndFollowsRedirect() throws Exception {
		PushServerStandIn server = server("127.0.0.1", 0, "k1");
		GtPush wrong = client(server, "127.0.0.1", "k1", "not the secret", null);
		assertFalse(wrong.connect());
		assertEquals(0, server.authenticatedConnections());
		wrong.close();

		assertTrue(client(server, "127.0.0.1", "k1", SECRET, null).connect());
		assertEquals(2, server.authenticatedConnections());

		PushServerStandIn moved = server("127.0.0.2", 0, "k1r");
		server("127.0.0.1", moved.getTcpPort(), "k1r").setRedirect("127.0.0.2");
		GtPush redirected = client(servers.get(2), "127.0.0.1", "k1r", SECRET, null);
		assertTrue(redirected.connect());
		assertEquals(2, moved.authenticatedConnections());
		assertEquals(0, servers.get(2).authenticatedConnections());
	}

	@Test
	void job2PushesToOneClientWithoutConnectFirst() throws Exception {
		GtPush push = client(server("127.0.0.1", 0, "k2"), "127.0.0.1", "k2", SECRET, null);
		Map<String, Object> response = push.pushMessageToSingle(single("hi"), target("cid1")).getResponse();
		assertEquals("successed", response.get("result"));
		assertEquals("cid1", response.get("clientId"));
		assertTrue(((String) response.get("msgId")).startsWith("MSG-"));
	}

	@Test
	void job3ListPushAsTask() throws Exception {
		GtPush push = client(server("127.0.0.1", 0, "k3"), "127.0.0.1", "k3", SECRET, null);
		ListMessage message = new ListMessage();
		message.setData(template("list"));
		String taskId = push.getContentId(message, "group");
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> results = (List<Map<String, Object>>) push
				.pushMessageToList(taskId, Arrays.asList(target("a"), target("b"))).getResponse().get("results");
		assertEquals(2, results.size());
		assertEquals("b", results.get(1).get("clientId"));
		assertEquals(taskId, results.get(1).get("taskId"));

		List<IPushResult> pages = new ArrayList<>();
		push.pushMessageToList(message, page -> page < 3 ? Collections.singletonList(target("p" + page)) : null, pages::add);
		assertEquals(3, pages.size());

		assertTrue(push.cancelContentId(taskId));
		assertFalse(push.cancelContentId(taskId));
		assertTrue(push.stop(taskId));
		assertFalse(push.stop("no such task"));

		message.setData(template(""));
		assertThrows(RuntimeException.class, () -> push.getContentId(message));
	}

	@Test
	void job4PushesToTheAppOverHttpInMilliseconds() throws Exception {
		PushServerStandIn server = server("127.0.0.1", 0, "k4");
		GtPush push = client(server, "127.0.0.1", "k4", SECRET, null);
		AppMessage message = new AppMessage();
		message.setData(template("to all"));
		message.setOfflineExpireTime(3600);
		assertEquals("ok", push.pushMessageToApp(message).getResponse().get("result"));
		assertEquals("ok", push.pushMessageToApp(message, "group").getResponse().get("result"));
		assertEquals(3600000L, server.getAppPushes().get(0).getLongValue("offlineExpireTime"));
		assertEquals(3600000L, server.getAppPushes().get(1).getLongValue("offlineExpireTime"));
		assertEquals("group", server.getAppPushes().get(1).getString("taskGroupName"));

		GtPush tcpOnly = GtPush.getInstance("127.0.0.1", server.getTcpPort(), "k4-tcp", SECRET, null);
		clients.add(tcpOnly);
		assertThrows(RuntimeException.class, () -> tcpOnly.pushMessageToApp(message));
	}

	@Test
	void job5ReceivesServerNotifyAndAcks() throws Exception {
		PushServerStandIn server = server("127.0.0.1", 0, "k5");
		BlockingQueue<Map<String, Object>> received = new ArrayBlockingQueue<>(4);
		GtPush push = client(server, "127.0.0.1", "k5", SECRET, (p, m) -> {
			received.add(m);
			throw new IllegalStateException("a failing handler still gets the notify acked");
		});
		String msgId = (String) push.pushMessageToSingle(single("payload"), target("cid5")).getResponse().get("msgId");
		Map<String, Object> notify = received.poll(10, TimeUnit.SECONDS);
		assertEquals("received " + msgId + " by cid5", notify.get("info"));
		assertArrayEquals("payload".getBytes(), (byte[]) notify.get("extradata"));
		await(() -> server.getAcks().size() == 1);
	}

	@Test
	void job6ReconnectsAfterTheServerDrops() throws Exception {
		PushServerStandIn server = server("127.0.0.1", 0, "k6");
		GtPush push = client(server, "127.0.0.1", "k6", SECRET, null);
		assertTrue(push.connect());
		assertEquals(2, server.dropConnections());
		await(() -> server.authenticatedConnections() > 0);
		assertEquals("successed", push.pushMessageToSingle(single("again"), target("cid6")).getResponse().get("result"));
	}

	@Test
	void job7CountsPushesInJmx() throws Exception {
		GtPush push = client(server("127.0.0.1", 0, "k7"), "127.0.0.1", "k7", SECRET, null);
		ObjectName name = new ObjectName("com.gexin.rp.sdk.tcp.util:type=ClientStatus");
		int singles = (Integer) ManagementFactory.getPlatformMBeanServer().getAttribute(name, "pushSingleMessages");
		int lists = (Integer) ManagementFactory.getPlatformMBeanServer().getAttribute(name, "pushListMessages");
		push.pushMessageToSingle(single("x"), target("c"));
		ListMessage message = new ListMessage();
		message.setData(template("x"));
		push.pushMessageToList(push.getContentId(message), Arrays.asList(target("a"), target("b")));
		assertEquals(singles + 1, ManagementFactory.getPlatformMBeanServer().getAttribute(name, "pushSingleMessages"));
		assertEquals(lists + 2, ManagementFactory.getPlatformMBeanServer().getAttribute(name, "pushListMessages"));
	}

	@Test
	void job8CloseEndsTheConnections() throws Exception {
		PushServerStandIn server = server("127.0.0.1", 0, "k8");
		GtPush push = client(server, "127.0.0.1", "k8", SECRET, null);
		assertTrue(push.connect());
		push.close();
		await(() -> server.authenticatedConnections() == 0);
		assertThrows(RuntimeException.class, () -> push.pushMessageToSingle(single("late"), target("c")));
		assertNotSame(push, client(server, "127.0.0.1", "k8", SECRET, null));
	}
}
