/*
 * Holds a fixed snapshot of one cluster member: its host name, the time it joined, the sizes of
 * its message, presence and kill queues, and its session count. The constructor sets every value
 * once, and the getters read them back. There are no setters, so reflecting a change needs a new
 * instance.
 */
package com.zalmevel.cache.redis;

import org.jivesoftware.openfire.cluster.NodeID;

/**
 * 新增成员信息
 * 
 */
public class NewClusterNodeInfo
{
    private String hostname;

    private NodeID nodeID;

    private long joinedTime;

    private boolean seniorMember;

    private long messageQueueSize;

    private long preseneceQueueSize;

    private long killQueueSize;

    private long sessionSize;

    public NewClusterNodeInfo(String hostname, long joinedTime, long messageQueueSize, long preseneceQueueSize,
        long killQueueSize, long sessionSize)
    {
        this.hostname = hostname;
        this.joinedTime = joinedTime;
        this.messageQueueSize = messageQueueSize;
        this.preseneceQueueSize = preseneceQueueSize;
        this.killQueueSize = killQueueSize;
        this.sessionSize = sessionSize;
    }

    public long getMessageQueueSize()
    {
        return messageQueueSize;
    }

    public long getSessionSize()
    {
        return sessionSize;
    }

    public long getPreseneceQueueSize()
    {
        return preseneceQueueSize;
    }

    public long getKillQueueSize()
    {
        return killQueueSize;
    }

    public String getHostName()
    {
        return hostname;
    }

    public long getJoinedTime()
    {
        return joinedTime;
    }

}
