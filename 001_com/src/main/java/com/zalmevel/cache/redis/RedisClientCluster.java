/*
 * Connects to a Redis cluster through a singleton built when the class loads, using hosts, ports,
 * password and pool limits from RedisFileConfig. The constructor builds a JedisCluster, copies its
 * per-node pools into nodeMap, then asks one node for the slot layout to fill slotHostMap.
 * getJedisByClusterKey hashes a key to its slot, finds the owning master in slotHostMap and
 * borrows a connection from that master's pool. Both static maps are filled only during
 * construction, so they reflect the startup layout.
 */
package com.zalmevel.cache.redis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.util.JedisClusterCRC16;

/**
 * Redis客户端 集群模式
 * 
 */
class RedisClientCluster
{
    private static final Log logger = LogFactory.getLog(RedisClientCluster.class);

    private static int connectionTimeout = 1000;// 连接超时 单位:毫秒

    private static int soTimeout = 5000;// 会话超时时间 单位:毫秒

    private static int maxAttempts = 5;// 重连次数(每个节点)

    /**
     * Keys are "host:port" strings, and a slotHostMap value only resolves when it uses that same
     * form.
     */
    private static Map<String, JedisPool> nodeMap = new HashMap<String, JedisPool>();

    /**
     * Both the start and end slot of every range map to that range's master, so a floor lookup on
     * any slot lands inside its range.
     */
    private static TreeMap<Long, String> slotHostMap = new TreeMap<Long, String>();

    private static JedisCluster jedisCluster;

    /**
     * This is declared after nodeMap and slotHostMap so their initializers run first; declared
     * earlier, those initializers would run after the constructor and reset both maps to empty.
     */
    private static final RedisClientCluster INSTANCE = new RedisClientCluster();

    private RedisClientCluster()
    {
        // A non-zero result means the config did not load; returning here leaves jedisCluster null
        // and both maps empty, so later lookups return null.
        int ret = RedisFileConfig.loadRedisConfig();
        if (0 != ret)
        {
            return;
        }

        String redisPassword = RedisFileConfig.getRedisPasswd();

        // 配置
        GenericObjectPoolConfig gPoolConfig = new GenericObjectPoolConfig();
        gPoolConfig.setMaxIdle(50);// 最大空闲数
        gPoolConfig.setMinIdle(8);// 最小空闲数
        gPoolConfig.setMaxTotal(RedisFileConfig.getRedisPoolMaxCon());// 池子中的最大连接数
        gPoolConfig.setMaxWaitMillis(10000);// 最大等待时间 单位:毫秒

        gPoolConfig.setJmxEnabled(true);
        gPoolConfig.setTestOnBorrow(RedisFileConfig.isRedisPoolBorrowTest()); // 在获取连接的时候检查是否有效
        gPoolConfig.setTestOnReturn(RedisFileConfig.isRedisPoolReturnTest()); // 在将连接放回池子前，进行有效性检查

        gPoolConfig.setTestWhileIdle(true); // 在空闲时检查有效性
        gPoolConfig.setTimeBetweenEvictionRunsMillis(30000); // 逐出扫描的时间间隔
        gPoolConfig.setNumTestsPerEvictionRun(10); // 每次逐出检查时 逐出的最大数目如果为负数就是 : 1/abs(n),
                                                   // 默认3
        gPoolConfig.setMinEvictableIdleTimeMillis(60000); // 逐出连接的最小空闲时间 默认1800000毫秒(30分钟)

        // JedisCluster是一个“节点集合”。当初始化JedisCluster时，会选择集合中的其中一个节点进行集群状态查找，保存节点列表，为每个节点生成连接池。
        // JedisCluster负责hash槽的对应节点查找，并自动转发命令到正确的节点。需要将所有的节点都加进来，客户端收到 MOVED 或者 ASK 错误时，
        // 需要从本地的hashslot map中 重定位对应的node。
        Set<HostAndPort> jedisClusterNode = new HashSet<HostAndPort>();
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

                // Ports pair with hosts by index only when both counts match and exceed one;
                // otherwise every host uses the first port, e.g. hosts a,b,c with ports 7000 all
                // connect on 7000.
                if (redisPort.length == redisHost.length && redisPort.length != 1)
                {
                    port = redisPort[i];
                }
                else
                {
                    port = redisPort[0];
                }

                // 添加集群地址
                HostAndPort hostAndPort = new HostAndPort(host, Integer.valueOf(port));
                jedisClusterNode.add(hostAndPort);
            }
        }

        // A null or empty password selects the constructor that sends no password.
        if (redisPassword != null && !redisPassword.isEmpty())
        {
            jedisCluster = new JedisCluster(jedisClusterNode, connectionTimeout, soTimeout, maxAttempts,
                redisPassword, gPoolConfig);
        }
        else
        {
            jedisCluster = new JedisCluster(jedisClusterNode, connectionTimeout, soTimeout, maxAttempts, gPoolConfig);
        }

        // 初始化nodeMap、slotHostMap
        nodeMap = jedisCluster.getClusterNodes();
        // This must follow the nodeMap assignment, since getSlotHostMap borrows its connection
        // from a pool in nodeMap.
        slotHostMap = getSlotHostMap();
    }

    public static RedisClientCluster getInstance()
    {
        return INSTANCE;
    }

    public JedisCluster getJedisCluster()
    {
        return jedisCluster;
    }

    /**
     * 批量加载SlotHostMap
     * 
     * @return
     */
    @SuppressWarnings({"unchecked"})
    private static TreeMap<Long, String> getSlotHostMap()
    {

        // 仅启动时初始化一次,为了方便,这里用迭代器获取第一个节点
        if (nodeMap != null && !nodeMap.isEmpty())
        {
            TreeMap<Long, String> tree = new TreeMap<Long, String>();
            Jedis jedis = null;
            try
            {
                // This takes whichever pool the HashMap yields first, since any node can report
                // the full slot layout.
                JedisPool jedisPool = nodeMap.entrySet().iterator().next().getValue();
                jedis = jedisPool.getResource();
                // 对于分配给 Redis 集群的 16384 个槽位(slot)，每个槽位都可以处于下列状态的其中一个：
                // 1.未指派(unassigned)：未指定给任何节点处理
                // 2.指派(assigned)：已经指定给某个节点进行处理
                List<Object> list = jedis.clusterSlots();
                for (Object object : list)
                {
                    // Each reply entry is [start, end, [master host, master port, ...],
                    // replicas...], so index 2 is the master.
                    List<Object> list1 = (List<Object>) object;
                    List<Object> master = (List<Object>) list1.get(2);
                    // The host arrives as bytes and the port as a Long, giving a string such as
                    // host:7000 in the same form as the nodeMap keys.
                    String hostAndPort = new String((byte[]) master.get(0)) + ":" + master.get(1);
                    // 记录槽位区间起止对应的主节点
                    tree.put((Long) list1.get(0), hostAndPort);
                    tree.put((Long) list1.get(1), hostAndPort);
                }
                return tree;
            }
            catch (Exception e)
            {
                // After a failure the partly filled tree is still returned below, so some slots
                // can be missing.
                logger.error("getSlotHostMap error", e);
            }
            finally
            {
                if (jedis != null)
                {
                    jedis.close();
                }
            }
            return tree;
        }
        return new TreeMap<Long, String>();

    }

    /**
     * 获取jedis对象
     * 
     * @param key
     * @return
     */
    public Jedis getJedisByClusterKey(String key)
    {

        if (slotHostMap == null || slotHostMap.isEmpty())
        {
            return null;
        }
        if (nodeMap == null || nodeMap.isEmpty())
        {
            return null;
        }
        // 先算hash值,有了hash值再看找哪个节点
        int slot = JedisClusterCRC16.getSlot(key);
        // 防止线性查找低效，使用TreeMap,不过键还是不能直接比较
        // 求小于等于这个数的entry。比如这里先算出22,map里是22,12,32，但是entry却是12的，所以后面要+1
        Map.Entry<Long, String> entry = slotHostMap.lowerEntry((long) (slot + 1));
        if (entry != null)
        {
            String host = entry.getValue();
            if (nodeMap.containsKey(host))
            {
                // The caller owns this borrowed connection and must close it to return it to the
                // pool.
                Jedis jedis = nodeMap.get(host).getResource();
                return jedis;
            }
        }
        return null;

    }

    public JedisPool anyJedisPoolByCluster()
    {

        if (nodeMap == null || nodeMap.isEmpty())
        {
            return null;
        }
        // 为了方便,这里用迭代器获取第一个节点
        return nodeMap.entrySet().iterator().next().getValue();

    }

}
