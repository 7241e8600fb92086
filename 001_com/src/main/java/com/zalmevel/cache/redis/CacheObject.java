package com.zalmevel.cache.redis;

/**
 * Value type of the RedisPoolMgr cache-object methods.
 */
public class CacheObject {
}
