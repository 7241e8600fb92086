/*
 * Picks the Redis deployment once, in the constructor, from RedisFileConfig's cluster type, and
 * then serves RedisPoolMgr's callbacks from the matching singleton client.
 * executeByClusterSingleNode borrows one Jedis per call and always releases it. An unknown type
 * leaves deploy null: isCluster and isConnected then return false, and executeByClusterSingleNode
 * throws NullPointerException because pool() returns null.
 */
package com.zalmevel.cache.redis;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.util.Pool;

/**
 * Runs RedisPoolMgr's callbacks on the client that clusterType names (a RedisDeploy name, case
 * ignored): the stand-alone pool, the sentinel pool, or the cluster node owning the routing key.
 */
public class RedisTemplate {
    private static final Logger Log = LoggerFactory.getLogger(RedisTemplate.class);

    private final RedisDeploy deploy;

    public RedisTemplate() {
        RedisDeploy found = null;
        // The whole enum is scanned, and the last name that equals clusterType, ignoring case, is
        // kept.
        for (RedisDeploy d : RedisDeploy.values()) {
            if (d.name().equalsIgnoreCase(RedisFileConfig.getClusterType())) {
                found = d;
            }
        }
        if (found == null) {
            Log.error("unknown clusterType: {}", RedisFileConfig.getClusterType());
        }
        deploy = found;
    }

    public boolean isCluster() {
        return deploy == RedisDeploy.cluster;
    }

    public boolean isConnected() {
        if (deploy == RedisDeploy.cluster) {
            // Cluster mode counts as connected as soon as the cluster client exists; no request is
            // sent to Redis.
            return RedisClientCluster.getInstance().getJedisCluster() != null;
        }
        return pool() != null;
    }

    /**
     * Borrows a connection (in cluster mode the one of the node owning routingKey's slot), runs
     * the callback on it and gives it back. Exceptions reach the caller.
     */
    public <T> T executeByClusterSingleNode(RedisCallback<T> callback, String routingKey) {
        Jedis jedis = deploy == RedisDeploy.cluster
                ? RedisClientCluster.getInstance().getJedisByClusterKey(routingKey)
                : pool().getResource();
        try {
            return callback.handle(jedis);
        } finally {
            // The null check covers a cluster lookup that found no Jedis. Closing a pooled Jedis
            // returns it to its pool.
            if (jedis != null) {
                jedis.close();
            }
        }
    }

    private Pool<Jedis> pool() {
        if (deploy == RedisDeploy.standAlone) {
            return RedisClientStandAlone.getInstance().getJedisPool();
        }
        if (deploy == RedisDeploy.sentinel) {
            return RedisClientSentinel.getInstance().getJedisPool();
        }
        // Cluster mode and an unknown deploy have no pool.
        return null;
    }
}
