/*
 * Manual check against a Redis server whose host and port come from system properties, with
 * defaults. It clears key "test", adds two sorted-set members, prints the set, removes both and
 * prints again.
 */
package com.zalmevel.cache.redis;

import java.util.HashMap;
import java.util.Map;

import redis.clients.jedis.Jedis;

public class RedisTest {
    public static void main(String[] args) {
        Jedis jedis = new Jedis(System.getProperty("redis.test.host", "192.168.7.41"), Integer.getInteger("redis.test.port", 6379));
        jedis.auth("<REDIS_PASSWORD>");
        // Deleting first makes each run start from an empty key.
        jedis.del("test");
        Map<String, Double> map = new HashMap<String, Double>();
        map.put("test", 233D);
        map.put("ssss", 244D);
        jedis.zadd("test", map);
        System.out.println(jedis.zrange("test", 0, -1));
        String[] s1 = {"test", "ssss"};
        jedis.zrem("test", s1);
        System.out.println(jedis.zrange("test", 0, -1));
    }
}
