/*
 * Thin static wrappers that fetch RedisPoolMgr's singleton on every call. They work as soon as the
 * singleton exists and do nothing while it doesn't.
 */
package com.zalmevel.openfirecache.redis;

import com.zalmevel.cache.redis.RedisPoolMgr;

/**
 * String values with expiry over RedisPoolMgr. Without a Redis config (getInstance null) reads
 * give null and -2 (absent), and writes do nothing.
 */
public class RedisUtils {

    public static String getValue(String key) {
        RedisPoolMgr mgr = RedisPoolMgr.getInstance();
        return mgr == null ? null : mgr.get(key);
    }

    public static void setValue(String key, String value, int seconds) {
        RedisPoolMgr mgr = RedisPoolMgr.getInstance();
        if (mgr != null) {
            mgr.set(key, value, seconds);
        }
    }

    public static void delValue(String key) {
        RedisPoolMgr mgr = RedisPoolMgr.getInstance();
        if (mgr != null) {
            mgr.del(key);
        }
    }

    public static long getExpire(String key) {
        RedisPoolMgr mgr = RedisPoolMgr.getInstance();
        // -2 is what Redis TTL returns for a missing key, so a caller cannot tell "no Redis" from
        // "no key".
        return mgr == null ? -2 : mgr.getExpire(key);
    }
}
