/*
 * Walks the push client through numbered steps. These are: connecting, a single push to each
 * client id, a list push by task id and by pages, cancelling and stopping that task, an app-wide
 * push, a push after the server drops every connection, and reading the client's JMX counters. The
 * arguments are host, TCP port, HTTP port, app key, master secret and client ids, and the app key
 * also serves as the app id in the template and in every Target. One template is shared by the
 * single, list and app messages, and the targets gathered in step 2 are reused by later steps.
 */
package examples;

import com.gexin.rp.sdk.base.impl.AppMessage;
import com.gexin.rp.sdk.base.impl.ListMessage;
import com.gexin.rp.sdk.base.impl.SingleMessage;
import com.gexin.rp.sdk.base.impl.Target;
import com.gexin.rp.sdk.base.impl.Template;
import com.gexin.rp.sdk.tcp.ReceptionHandler;
import com.gexin.rp.sdk.tcp.client.GtPush;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The push client's jobs against a push server (the stand-in stubs.push.PushServerStandIn):
 * PushExample HOST TCP_PORT HTTP_PORT APP_KEY MASTER_SECRET CLIENT_ID... (the app id is the app key).
 */
public class PushExample {

	public static void main(String[] args) throws Exception {
		String host = args[0];
		int httpPort = Integer.parseInt(args[2]);
		String appKey = args[3];
		// Client ids start at the sixth argument.
		List<String> clientIds = Arrays.asList(args).subList(5, args.length);
		// Called by the client for incoming notifications; extradata is cast to bytes and read as
		// UTF-8.
		ReceptionHandler handler = (push, message) -> System.out.println("5 notify: " + message.get("info") + ", extradata "
				+ new String((byte[]) message.get("extradata"), StandardCharsets.UTF_8));

		GtPush push = GtPush.getInstance(host, Integer.parseInt(args[1]), appKey, args[4], handler,
				"http://" + host + ":" + httpPort + "/");
		boolean connected = push.connect();
		System.out.println("1 connect: " + connected);
		// Without a connection the run ends here with status 1, before any push is tried.
		if (!connected) {
			System.exit(1);
		}

		Template template = new Template();
		template.setAppId(appKey);
		template.setTransmissionContent("hello from PushExample");
		SingleMessage single = new SingleMessage();
		single.setData(template);
		single.setOffline(true);
		// 3600 * 1000L is 3,600,000, computed as a long.
		single.setOfflineExpireTime(3600 * 1000L);
		List<Target> targets = new ArrayList<Target>();
		for (String clientId : clientIds) {
			Target target = target(appKey, clientId);
			targets.add(target);
			System.out.println("2 single " + clientId + ": " + push.pushMessageToSingle(single, target).getResponse());
		}

		ListMessage list = new ListMessage();
		list.setData(template);
		// The list content is registered first; the returned task id is used by the list push, the
		// cancel and the stop.
		String taskId = push.getContentId(list, "example");
		System.out.println("3 task: " + taskId);
		System.out.println("3 list: " + push.pushMessageToList(taskId, targets).getResponse());
		// The pager returns one target per page index and null once the index reaches the target
		// count; with two targets, pages 0 and 1 each yield one target and page 2 yields null.
		push.pushMessageToList(list, page -> page < targets.size() ? Collections.singletonList(targets.get(page)) : null,
				result -> System.out.println("3 list page: " + result.getResponse()));
		System.out.println("3 cancel " + taskId + ": " + push.cancelContentId(taskId));
		System.out.println("3 stop " + taskId + ": " + push.stop(taskId));

		AppMessage app = new AppMessage();
		app.setData(template);
		app.setOfflineExpireTime(3600);
		System.out.println("4 app: " + push.pushMessageToApp(app, "example").getResponse());

		// the stand-in closes every connection on this request; the client reconnects by itself
		try (InputStream in = new URL("http://" + host + ":" + httpPort + "/drop").openStream()) {
			System.out.println("6 stand-in drop: " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// Gives the reconnect a second before the next push of the same single message.
		Thread.sleep(1000);
		System.out.println("6 single after drop: " + push.pushMessageToSingle(single, targets.get(0)).getResponse());

		MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
		// The client's counters are read by this name from the platform MBean server.
		ObjectName status = new ObjectName("com.gexin.rp.sdk.tcp.util:type=ClientStatus");
		for (String attribute : new String[] { "pushSingleMessages", "pushListMessages", "upMessages" }) {
			System.out.println("7 jmx " + attribute + ": " + jmx.getAttribute(status, attribute));
		}

		push.close();
		System.out.println("8 closed");
		// GtPush's shared thread pool would keep the JVM up for another minute
		System.exit(0);
	}

	private static Target target(String appId, String clientId) {
		// Every target gets the same app id as the template.
		Target target = new Target();
		target.setAppId(appId);
		target.setClientId(clientId);
		return target;
	}
}
