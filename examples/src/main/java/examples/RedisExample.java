/*
 * Runs one job against the Redis cache manager or one of the server helpers, picked by the second
 * argument. main first points JiveGlobals at the home directory, so RedisFileConfig and the other
 * helpers are used only after that. The cache, lua, pubsub and trim jobs share the singleton
 * RedisPoolMgr that mgr fetches and reports. The keys each job writes are derived from its
 * arguments, so reruns with the same names touch the same keys.
 */
package examples;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.zalmevel.cache.redis.RedisFileConfig;
import com.zalmevel.cache.redis.RedisPoolMgr;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.jivesoftware.openfire.group.GroupProvider;
import org.jivesoftware.openfire.group.JIDplus;
import org.jivesoftware.openfire.ldap.LdapGroupProvider;
import org.jivesoftware.openfire.spi.IoFilterImpl;
import org.jivesoftware.util.AesEncryptor;
import org.jivesoftware.util.JiveGlobals;
import org.jivesoftware.util.LoginLockUtils;
import org.jivesoftware.util.OpenfireLuaFileConfig;

import redis.clients.jedis.JedisPubSub;

/**
 * The Redis cache clients and the XMPP server pieces: RedisExample HOME JOB ITEMS...
 * HOME holds conf/cache.properties (001_com/redis/{standalone,sentinel,cluster}); the example does
 * the host's part, JiveGlobals.setHomeDirectory(HOME). Jobs: config [key=value...], encrypt PLAIN,
 * cache KEY VALUE, lua PREFIX ITEM..., pubsub CHANNEL MSG, trim ZKEY MAX COUNT, lock USER FAILURES,
 * plugins JID LASTTIME.
 */
public class RedisExample {

	public static void main(String[] args) throws Exception {
		JiveGlobals.setHomeDirectory(args[0]);
		// The items are the arguments after the job name.
		String[] items = Arrays.copyOfRange(args, 2, args.length);
		switch (args[1]) {
			case "config" -> config(new File(args[0], "conf/cache.properties"), items);
			case "encrypt" -> System.out.println("AesEncryptor: " + new AesEncryptor().encrypt(items[0]));
			case "cache" -> cache(mgr(), items[0], items[1]);
			case "lua" -> lua(mgr(), items[0], Arrays.copyOfRange(items, 1, items.length));
			case "pubsub" -> pubsub(mgr(), items[0], items[1]);
			case "trim" -> trim(mgr(), items[0], Integer.parseInt(items[1]), Integer.parseInt(items[2]));
			case "lock" -> lock(items[0], Integer.parseInt(items[1]));
			case "plugins" -> plugins(items[0], Long.parseLong(items[1]));
			default -> throw new IllegalArgumentException(args[1]);
		}
		// Exits explicitly after any job, so the process ends here even if threads the job started
		// are still alive.
		System.exit(0);
	}

	static RedisPoolMgr mgr() {
		RedisPoolMgr mgr = RedisPoolMgr.getInstance();
		// getInstance may return null, which is reported as "no config".
		System.out.println("RedisPoolMgr: " + (mgr == null ? "no config" : RedisFileConfig.getClusterType() + ", cluster=" + mgr.isUserCluster()));
		return mgr;
	}

	static void config(File file, String[] items) throws Exception {
		// Loads and prints the settings; with key=value items it then rewrites the properties file
		// and loads again, so the two lines show the effect.
		System.out.println("load: " + RedisFileConfig.loadRedisConfig() + " " + describe());
		if (items.length == 0) {
			return;
		}
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			p.load(in);
		}
		for (String item : items) {
			// Splits at the first '='; for an item without one, indexOf returns -1 and
			// substring(0, -1) throws.
			p.setProperty(item.substring(0, item.indexOf('=')), item.substring(item.indexOf('=') + 1));
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Properties.store rewrites the whole file from the loaded map, so the original
			// comments and key order are not kept.
			p.store(out, null);
		}
		System.out.println("reload: " + RedisFileConfig.loadRedisConfig() + " " + describe());
	}

	static String describe() {
		return "clusterType=" + RedisFileConfig.getClusterType() + " host=" + RedisFileConfig.getRedisCacheHost()
				+ " port=" + RedisFileConfig.getRedisCachePort() + " passwd=" + RedisFileConfig.getRedisPasswd();
	}

	static void cache(RedisPoolMgr mgr, String key, String value) {
		// Each write passes 100 as its last argument, and getExpire reports what remains on key.
		System.out.println("set: " + mgr.set(key, value, 100) + ", get: " + mgr.get(key) + ", ttl: " + mgr.getExpire(key));
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("f", value);
		System.out.println("hmset: " + mgr.hmset(key + ":h", fields, 100) + ", hgetall: " + mgr.hgetall(key + ":h"));
		// Deleted first so a rerun starts with an empty list: pushing a then b prints [a, b], and
		// rpop takes b.
		mgr.del(key + ":l");
		mgr.rpush(key + ":l", "a");
		mgr.rpush(key + ":l", "b");
		System.out.println("list: " + mgr.lrange(key + ":l", 0, -1) + ", rpop: " + mgr.rpop(key + ":l"));
		// Scores 2 and 1 are added out of order; zrange returns members by score, so it lists a
		// and then b.
		mgr.zadd(key + ":z", 2, "b", 100);
		mgr.zadd(key + ":z", 1, "a", 100);
		System.out.println("zrange: " + mgr.zrange(key + ":z", 0, -1) + ", zscore b: " + mgr.zscore(key + ":z", "b"));
		Map<String, Map<String, String>> batch = new HashMap<String, Map<String, String>>();
		// All three hashes share one fields map, so the field f of key:b2 holds value.
		for (int i = 0; i < 3; i++) {
			batch.put(key + ":b" + i, fields);
		}
		System.out.println("batchStoreRedisHset: " + mgr.batchStoreRedisHset(batch, 100, false) + ", hget " + key + ":b2: " + mgr.hget(key + ":b2", "f"));
		// One scan call, from cursor "0", over the keys matching key:b*.
		System.out.println("scan " + key + ":b*: " + mgr.scan("0", key + ":b*", 100));
	}

	static void lua(RedisPoolMgr mgr, String prefix, String[] items) {
		for (String item : items) {
			mgr.set(prefix + item, item, 100);
		}
		// A single glob pattern, prefix*, is handed to both scripts, with no extra arguments.
		List<String> keys = Arrays.asList(prefix + "*");
		OpenfireLuaFileConfig reader = new OpenfireLuaFileConfig();
		System.out.println("count: " + mgr.execLua(reader, "redisCount.lua", keys, Arrays.<String>asList()));
		// Counting before and after the delete shows how many keys the delete script removed.
		System.out.println("delete: " + mgr.execLua(reader, "redisDelete.lua", keys, Arrays.<String>asList()));
		System.out.println("count: " + mgr.execLua(reader, "redisCount.lua", keys, Arrays.<String>asList()));
	}

	static void pubsub(final RedisPoolMgr mgr, final String channel, String msg) throws Exception {
		final CountDownLatch subscribed = new CountDownLatch(1);
		// A count of three is awaited after the three calls publish, UpdateStatus and
		// broadCastStatusChange on the channel.
		final CountDownLatch received = new CountDownLatch(3);
		final JedisPubSub sub = new JedisPubSub() {
			@Override
			public void onSubscribe(String ch, int n) {
				subscribed.countDown();
			}

			@Override
			public void onMessage(String ch, String message) {
				System.out.println("received on " + ch + ": " + message);
				received.countDown();
			}
		};
		// Jedis subscribe blocks its thread until unsubscribe, so it runs on a thread of its own.
		Thread t = new Thread(() -> mgr.subcribe(channel, sub));
		t.start();
		// Waiting for onSubscribe before publishing matters because Redis pub/sub keeps no
		// messages for late subscribers; after 5 s the job goes on anyway.
		subscribed.await(5, TimeUnit.SECONDS);
		mgr.publish(channel, msg);
		mgr.UpdateStatus(channel, channel + ":status", "online", 100);
		mgr.broadCastStatusChange(channel, channel + ":status", "away");
		System.out.println("all received: " + received.await(5, TimeUnit.SECONDS) + ", status key: " + mgr.get(channel + ":status"));
		// Unsubscribing ends the blocking subscribe call so the thread can finish; join waits at
		// most 5 s.
		sub.unsubscribe();
		t.join(5000);
	}

	static void trim(RedisPoolMgr mgr, String zkey, int max, int count) {
		mgr.del(zkey);
		long now = System.currentTimeMillis();
		for (int i = 0; i < count; i++) {
			mgr.set(zkey + ":msg" + i, "body" + i, 100);
			// Scores are milliseconds before now: with count 3, msg0 gets now-3000, msg1 now-2000
			// and msg2 now-1000, so msg0 is the oldest.
			mgr.zadd(zkey, now - (count - i) * 1000L, zkey + ":msg" + i, 100);
		}
		mgr.deleteExpiredData(zkey, max);
		System.out.println("deleteExpiredData: " + mgr.zcard(zkey) + " ids left, oldest " + mgr.zrange(zkey, 0, 1) + ", msg1 " + mgr.get(zkey + ":msg1"));
		for (int i = 0; i < 20; i++) {
			// Twenty more ids, scored from now down to now-19, all newer than every msg id.
			mgr.zadd(zkey, now - i, zkey + ":new" + i, 100);
		}
		mgr.deleteExpiredDataAll(zkey, max);
		System.out.println("deleteExpiredDataAll: " + mgr.zcard(zkey) + " ids left, oldest " + mgr.zrange(zkey, 0, 0) + ", msg0 " + mgr.get(zkey + ":msg0"));
	}

	static void lock(String user, int failures) {
		LoginLockUtils lock = LoginLockUtils.getInstance();
		for (int i = 1; i <= failures; i++) {
			lock.recordCacheWhenLoginFailed(user);
			// The remaining lock time and canRemoveDisabled are printed after each recorded
			// failure.
			System.out.println("failure " + i + ": remaining lock " + lock.getRemainingLockTime(user) + " s, canRemoveDisabled " + LoginLockUtils.canRemoveDisabled(user));
		}
		// A success clears the cache, and the next line shows the state this leaves.
		lock.clearCacheWhenLoginSuccess(user);
		System.out.println("success: remaining lock " + lock.getRemainingLockTime(user) + " s, canRemoveDisabled " + LoginLockUtils.canRemoveDisabled(user));
	}

	static void plugins(String jid, long lasttime) throws Exception {
		GroupProvider groups = new LdapGroupProvider();
		// Splits the JID at the first '@' into node and domain, so the JID needs one; lasttime is
		// stored on the member and passed again to addMembers.
		JIDplus member = new JIDplus(jid.substring(0, jid.indexOf('@')), jid.substring(jid.indexOf('@') + 1), null, lasttime, false);
		groups.addMembers("staff", Arrays.asList(member), true, member.getLasttime());
		System.out.println("JIDplus: " + member + " lasttime " + member.getLasttime());
		System.out.println("LdapGroupProvider: groups " + groups.getGroupCount() + ", readOnly " + groups.isReadOnly() + ", shared " + groups.getSharedGroupNames());
		NioSocketAcceptor acceptor = new NioSocketAcceptor();
		acceptor.getFilterChain().addLast("log", new IoFilterImpl());
		acceptor.setHandler(new IoHandlerAdapter());
		// Port 0 lets the OS pick a port; the bound address is read back for the client.
		acceptor.bind(new InetSocketAddress("127.0.0.1", 0));
		InetSocketAddress at = (InetSocketAddress) acceptor.getLocalAddress();
		try (Socket client = new Socket(at.getAddress(), at.getPort())) {
			client.getOutputStream().write("<presence/>".getBytes());
			// The pauses give the acceptor's threads time to log the connect, the data and the
			// close before the acceptor is unbound.
			Thread.sleep(300);
		}
		Thread.sleep(300);
		System.out.println("MINA acceptor " + at + " with IoFilterImpl: client connected, sent, closed (IoFilterImpl log lines above)");
		acceptor.unbind();
		acceptor.dispose();
	}
}
