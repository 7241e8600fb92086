/*
 * Runs RedisPoolMgr's cache, Lua, pub/sub and trimming calls against local stand-alone, sentinel
 * and cluster servers. Each test switches mode by building a fresh home through RedisHome.mgr.
 * Keys start with T, so separate runs against the same servers use different key names. The
 * trimming tests fill a sorted set with 115 ids scored by time, then check that the helpers drop
 * the oldest down to a limit of 100 and delete their values too.
 */
package com.zalmevel.cache.redis;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.util.OpenfireLuaFileConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import redis.clients.jedis.JedisPubSub;

/** Jobs 2-5 against the Redis servers of .ci/redis.sh. */
class RedisPoolMgrTest {

    /** Leaves the stand-alone settings in force for the tests that run after these in this JVM. */
    @AfterAll
    static void backToStandAlone() throws Exception {
        RedisHome.use(RedisHome.STANDALONE);
    }
    /**
     * System.nanoTime at class load puts a run-specific number in every key name.
     */
    private static final String T = "t3:" + System.nanoTime() + ":";

    @ParameterizedTest
    @ValueSource(strings = {"standalone", "sentinel", "cluster"})
    void cacheApi(String mode) throws Exception {
        RedisPoolMgr mgr = RedisHome.mgr(mode);
        String k = T + mode;
        assertEquals("OK", mgr.set(k, "v", 100));
        assertEquals("v", mgr.get(k));
        // The expiry is 100 seconds and the check is above 90, which leaves room for delay between
        // the calls.
        assertTrue(mgr.getExpire(k) > 90);
        Map<String, String> f = Collections.singletonMap("f", "x");
        assertTrue(mgr.hmset(k + ":h", f, 100));
        assertEquals(f, mgr.hgetall(k + ":h"));
        mgr.rpush(k + ":l", "a");
        mgr.rpush(k + ":l", "b");
        assertEquals(Arrays.asList("a", "b"), mgr.lrange(k + ":l", 0, -1));
        mgr.zadd(k + ":z", 2, "b", 100);
        mgr.zadd(k + ":z", 1, "a", 100);
        // zrange orders by score, so a (1) comes before b (2) despite the insert order;
        // List.copyOf turns the result into a list for comparison.
        assertEquals(Arrays.asList("a", "b"), List.copyOf(mgr.zrange(k + ":z", 0, -1)));
        Map<String, Map<String, String>> batch = new HashMap<String, Map<String, String>>();
        batch.put(k + ":b1", f);
        batch.put(k + ":b2", f);
        assertTrue(mgr.batchStoreRedisHset(batch, 100, false));
        assertEquals("x", mgr.hget(k + ":b2", "f"));
        assertTrue(mgr.getExpire(k + ":b1") > 90);
        // Cursor "0" with count 10 is a single scan round; whatever it returns must be keys of the
        // batch.
        List<String> scanned = mgr.scan("0", k + ":b*", 10);
        assertTrue(batch.keySet().containsAll(scanned));
        if (!mode.equals("cluster")) { // in cluster mode scan reaches only the node owning "0"
            assertEquals(2, scanned.size());
        }
    }

    /** In cluster mode the script is loaded and run on the node of the first key (the pattern). */
    @ParameterizedTest
    @ValueSource(strings = {"standalone", "sentinel", "cluster"})
    void luaCountsAndDeletesByPattern(String mode) throws Exception {
        RedisPoolMgr mgr = RedisHome.mgr(mode);
        // The braces make a hash tag, so all three keys share one cluster slot, the node where the
        // script runs.
        String prefix = "{" + T + mode + "}:";
        for (String s : new String[] {"a", "b", "c"}) {
            mgr.set(prefix + s, s, 100);
        }
        List<String> keys = Arrays.asList(prefix + "*");
        List<String> none = Collections.emptyList();
        OpenfireLuaFileConfig lua = new OpenfireLuaFileConfig();
        // The count script finds the three keys matching the pattern.
        assertEquals(3L, mgr.execLua(lua, "redisCount.lua", keys, none));
        mgr.execLua(lua, "redisDelete.lua", keys, none);
        assertNull(mgr.get(prefix + "a"));
        assertEquals(0L, mgr.execLua(lua, "redisCount.lua", keys, none));
        // A script name with no known script returns null.
        assertNull(mgr.execLua(lua, "other.lua", keys, none));
    }

    @Test
    void publishReachesSubscriber() throws Exception {
        RedisPoolMgr mgr = RedisHome.mgr("standalone");
        String ch = T + "ch";
        // The latch opens once the subscription is confirmed; publishing earlier could reach no
        // subscriber.
        CountDownLatch ready = new CountDownLatch(1);
        LinkedBlockingQueue<String> got = new LinkedBlockingQueue<String>();
        JedisPubSub sub = new JedisPubSub() {
            @Override
            public void onSubscribe(String channel, int n) {
                ready.countDown();
            }

            @Override
            public void onMessage(String channel, String message) {
                got.add(message);
            }
        };
        // subcribe blocks until unsubscribe, so it runs on its own thread.
        Thread t = new Thread(() -> mgr.subcribe(ch, sub));
        t.start();
        assertTrue(ready.await(5, TimeUnit.SECONDS));
        mgr.publish(ch, "hello");
        // UpdateStatus returns 0, publishes "online" and stores it under the status key;
        // broadCastStatusChange publishes "away" but leaves the stored value "online".
        assertEquals(0, mgr.UpdateStatus(ch, ch + ":st", "online", 100));
        mgr.broadCastStatusChange(ch, ch + ":st", "away");
        // Messages arrive in the order they were published.
        assertEquals("hello", got.poll(5, TimeUnit.SECONDS));
        assertEquals("online", got.poll(5, TimeUnit.SECONDS));
        assertEquals("away", got.poll(5, TimeUnit.SECONDS));
        assertEquals("online", mgr.get(ch + ":st"));
        sub.unsubscribe();
        // The timed join keeps a stuck subscriber thread from hanging the test.
        t.join(5000);
    }

    /** 115 ids over a limit of 100: the oldest go with their values, the newest 100 stay. */
    @ParameterizedTest
    @ValueSource(strings = {"standalone", "cluster"})
    void trimmingKeepsNewestIds(String mode) throws Exception {
        RedisPoolMgr mgr = RedisHome.mgr(mode);
        String z = fill(mgr, T + mode + ":trim");
        mgr.deleteExpiredData(z, 100);
        assertTrimmed(mgr, z, 1);
        String all = fill(mgr, T + mode + ":all");
        mgr.deleteExpiredDataAll(all, 100);
        assertTrimmed(mgr, all, 0);
    }

    private static String fill(RedisPoolMgr mgr, String z) {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 115; i++) {
            mgr.set(z + i, "m" + i, 100);
            // Worked scores: id 0 gets now − 115000 and id 114 gets now − 1000, so a higher index
            // is newer.
            mgr.zadd(z, now - 1000L * (115 - i), z + i, 100);
        }
        return z;
    }

    private static void assertTrimmed(RedisPoolMgr mgr, String z, int oldestGone) {
        long left = mgr.zcard(z);
        // At least one id must be removed, and no more than 15, since at least 100 remain.
        assertTrue(left < 115 && left >= 100, "left " + left);
        // oldestGone selects the old id that must be gone with its value: 1 after
        // deleteExpiredData, 0 after deleteExpiredDataAll.
        assertNull(mgr.get(z + oldestGone));
        // zrank here returns a boolean; false means the member is no longer in the set.
        assertFalse(mgr.zrank(z, z + oldestGone));
        // Ids 15 to 114 are the newest 100 and must keep their values.
        for (int i = 15; i < 115; i++) {
            assertEquals("m" + i, mgr.get(z + i));
        }
    }
}
