/*
 * A callback run against a borrowed Jedis connection that returns a T.
 */
package com.zalmevel.cache.redis;

import redis.clients.jedis.Jedis;

/**
 * 调用回调接口
 * 
 */
public interface RedisCallback<T>
{
    T handle(Jedis jedis);
}
