/*
 * Creates one JedisPool for a single Redis server when the class loads, taking host, port,
 * timeout, password, database, SSL flag and pool limits from RedisFileConfig. getJedisPool exposes
 * it. Unlike the sentinel and cluster clients, it reads the config getters directly without
 * calling loadRedisConfig first.
 */
package com.zalmevel.cache.redis;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Redis 单机模式客户端
 * 
 */
class RedisClientStandAlone
{
    private static final Log logger = LogFactory.getLog(RedisClientStandAlone.class);

    private static JedisPool jedisPool;

    // 单例
    private static final RedisClientStandAlone INSTANCE = new RedisClientStandAlone();

    private RedisClientStandAlone()
    {
        String redisPasswd = RedisFileConfig.getRedisPasswd();
        boolean isSsl = RedisFileConfig.isSsl();

        // Pool limits match the other two clients: at most 50 idle, 8 kept idle, a 10 second wait
        // for a connection, and idle checks every 30 seconds that evict connections idle for a
        // minute.
        JedisPoolConfig config = new JedisPoolConfig();
        // 也就是最大分配的对象数,默认值为8
        config.setMaxTotal(RedisFileConfig.getRedisPoolMaxCon());

        // 最大能够保持idel状态的对象数,默认值为8。根据自己业务设定，高流量，最大和最小可以设成一样，省去新生成时间
        config.setMaxIdle(50);
        // 最小能够保持idel状态的对象数,默认值为0
        config.setMinIdle(8);

        // 最大等待时间
        config.setMaxWaitMillis(10000);

        config.setTestOnBorrow(RedisFileConfig.isRedisPoolBorrowTest()); // 在获取连接的时候检查是否有效
        config.setTestOnReturn(RedisFileConfig.isRedisPoolReturnTest()); // 在将连接放回池子前，进行有效性检查

        config.setTestWhileIdle(true); // 在空闲时检查有效性
        config.setTimeBetweenEvictionRunsMillis(30000); // 逐出扫描的时间间隔
        config.setNumTestsPerEvictionRun(10); // 每次逐出检查时 逐出的最大数目如果为负数就是 : 1/abs(n), 默认3
        config.setMinEvictableIdleTimeMillis(60000); // 逐出连接的最小空闲时间 默认1800000毫秒(30分钟)

        try
        {
            // A null or empty password passes null, so no password is sent; in both branches the
            // SSL flag then picks the constructor with or without the SSL argument.
            if (redisPasswd != null && !redisPasswd.isEmpty())
            {
                // There are four constructor variants, for password or none, SSL or not. The
                // configured database index is passed in every variant.
                if (isSsl)
                {
                    // The port setting must be a single number here; a list such as 6379,6380
                    // makes Integer.valueOf throw NumberFormatException, which the catch below
                    // logs.
                    jedisPool = new JedisPool(config, RedisFileConfig.getRedisCacheHost(),
                        Integer.valueOf(RedisFileConfig.getRedisCachePort()).intValue(),
                        RedisFileConfig.getRedisConnTimeout(), redisPasswd, RedisFileConfig.getRedisDatabase(), isSsl);
                }
                else
                {
                    jedisPool = new JedisPool(config, RedisFileConfig.getRedisCacheHost(),
                        Integer.valueOf(RedisFileConfig.getRedisCachePort()).intValue(),
                        RedisFileConfig.getRedisConnTimeout(), redisPasswd, RedisFileConfig.getRedisDatabase());
                }
            }
            else
            {
                if (isSsl)
                {
                    jedisPool = new JedisPool(config, RedisFileConfig.getRedisCacheHost(),
                        Integer.valueOf(RedisFileConfig.getRedisCachePort()).intValue(),
                        RedisFileConfig.getRedisConnTimeout(), null, RedisFileConfig.getRedisDatabase(), isSsl);
                }
                else
                {
                    jedisPool = new JedisPool(config, RedisFileConfig.getRedisCacheHost(),
                        Integer.valueOf(RedisFileConfig.getRedisCachePort()).intValue(),
                        RedisFileConfig.getRedisConnTimeout(), null, RedisFileConfig.getRedisDatabase());
                }
            }
        }
        catch (Exception e)
        {
            // Failures are only logged, leaving jedisPool null so that getJedisPool returns null.
            logger.error(e);
        }
    }

    public static RedisClientStandAlone getInstance()
    {
        return INSTANCE;
    }

    public JedisPool getJedisPool()
    {
        return jedisPool;
    }

}
