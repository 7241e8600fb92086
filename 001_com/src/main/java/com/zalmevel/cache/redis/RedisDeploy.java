/*
 * Lists the three Redis deployment modes: single server, sentinel or cluster.
 */
package com.zalmevel.cache.redis;

public enum RedisDeploy
{
    /**
     * 单机模式
     */
    standAlone,
    /**
     * 哨兵模式
     */
    sentinel,
    /**
     * 集群模式
     */
    cluster
}
