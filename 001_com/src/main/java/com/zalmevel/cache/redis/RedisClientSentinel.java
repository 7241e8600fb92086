/*
 * Builds a single JedisSentinelPool when the class loads, using the master name, sentinel
 * addresses, password, database and pool limits from RedisFileConfig. It forms the sentinel
 * addresses as "host:port" strings from the comma-separated host and port settings, and
 * getJedisPool hands the resulting pool to callers.
 */
package com.zalmevel.cache.redis;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.JedisSentinelPool;

/**
 * Redis 哨兵客户端
 * 
 */
class RedisClientSentinel
{
    private static final Log logger = LogFactory.getLog(RedisClientSentinel.class);

    /**
     * This is the connect timeout; soTimeout limits reads once connected.
     */
    private static int connectionTimeout = 2000;// 连接超时 单位:毫秒

    private static int soTimeout = 5000;// 会话超时时间 单位:毫秒

    private static int maxAttempts = 5;// 重连次数(每个节点)

    private static JedisSentinelPool jedisSentinelPool;

    // 单例
    private static final RedisClientSentinel INSTANCE = new RedisClientSentinel();

    @SuppressWarnings({"resource"})
    private RedisClientSentinel()
    {
        // 配置
        int ret = RedisFileConfig.loadRedisConfig();
        // A non-zero result means the config did not load; returning here leaves jedisSentinelPool
        // null, so getJedisPool returns null.
        if (0 != ret)
        {
            return;
        }

        String redisPasswd = RedisFileConfig.getRedisPasswd();

        GenericObjectPoolConfig gPoolConfig = new GenericObjectPoolConfig();
        gPoolConfig.setMaxIdle(50);// 最大空闲数
        gPoolConfig.setMinIdle(8);// 最小空闲数
        gPoolConfig.setMaxTotal(RedisFileConfig.getRedisPoolMaxCon());// 池子中的最大连接数
        gPoolConfig.setMaxWaitMillis(10000);// 最大等待时间 单位:毫秒

        gPoolConfig.setJmxEnabled(true);
        gPoolConfig.setTestOnBorrow(RedisFileConfig.isRedisPoolBorrowTest()); // 在获取连接的时候检查是否有效
        gPoolConfig.setTestOnReturn(RedisFileConfig.isRedisPoolReturnTest()); // 在将连接放回池子前，进行有效性检查

        gPoolConfig.setTestWhileIdle(true);// 在空闲时检查有效性
        gPoolConfig.setTimeBetweenEvictionRunsMillis(30000); // 逐出扫描的时间间隔
        gPoolConfig.setNumTestsPerEvictionRun(10); // 每次逐出检查时 逐出的最大数目如果为负数就是 : 1/abs(n),
                                                   // 默认3
        gPoolConfig.setMinEvictableIdleTimeMillis(60000); // 逐出连接的最小空闲时间 默认1800000毫秒(30分钟)

        // JedisSentinelPoll是一个“字符串集合”。
        // 当初始化JedisSentinelPool时，会轮询集合中的其中一个节点,尝试调用tcp连接，并进行集群状态查找，保存节点列表，为每个节点生成连接池。
        Set<String> jedisSentinelNode = new HashSet<String>();
        String redisHosts = RedisFileConfig.getRedisCacheHost();
        String redisPorts = RedisFileConfig.getRedisCachePort();

        String[] redisHost = null;
        if (redisHosts != null)
        {
            redisHost = redisHosts.split(",");
        }

        String[] redisPort = null;
        if (redisPorts != null)
        {
            redisPort = redisPorts.split(",");
        }

        if (redisHosts != null && redisHost.length > 0)
        {
            for (int i = 0; i < redisHost.length; i++)
            {
                String host = redisHost[i];
                String port = null;

                // Hosts and ports pair by index only when both lists have the same length above
                // one; otherwise every sentinel uses the first port, e.g. hosts s1,s2 with port
                // 26379 give s1:26379 and s2:26379.
                if (redisPort.length == redisHost.length && redisPort.length != 1)
                {
                    port = redisPort[i];
                }
                else
                {
                    port = redisPort[0];
                }

                // 添加集群地址
                String s = host + ":" + port;
                // The HashSet drops duplicates, so a repeated host and port adds only one
                // sentinel.
                jedisSentinelNode.add(s);
            }
        }

        RedisFileConfig.getMasterName();

        try
        {
            // Both branches pass soTimeout and the configured database. Without a
            // password no password is sent.
            if (redisPasswd != null && !redisPasswd.isEmpty())
            {
                // The pool asks the sentinels which server is currently master under the
                // configured name and connects to that server.
                jedisSentinelPool = new JedisSentinelPool(RedisFileConfig.getMasterName(), jedisSentinelNode,
                    gPoolConfig, connectionTimeout, soTimeout, redisPasswd, RedisFileConfig.getRedisDatabase());
            }
            else
            {
                jedisSentinelPool = new JedisSentinelPool(RedisFileConfig.getMasterName(), jedisSentinelNode,
                    gPoolConfig, connectionTimeout, soTimeout, null, RedisFileConfig.getRedisDatabase());
            }
        }
        catch (Exception e)
        {
            // Any construction failure, such as unreachable sentinels or an unknown master name,
            // is only logged, and the pool stays null instead of failing class loading.
            logger.error(e);
        }

    }

    public static RedisClientSentinel getInstance()
    {
        return INSTANCE;
    }

    public JedisSentinelPool getJedisPool()
    {
        return jedisSentinelPool;
    }

}
