/*
 * Wraps Jedis commands for strings, hashes, lists, sorted sets, pub/sub, key scans and Lua scripts
 * behind one class, using a static RedisTemplate that every instance shares. getInstance must run
 * first, because it loads the configuration and creates that template. Most methods first check
 * that the template is connected. They then pass an anonymous RedisCallback and a routing key to
 * executeByClusterSingleNode. When not connected they log an error and return a default such as
 * null, 0 or false. Batch methods branch on isCluster: standalone mode runs all commands inside
 * one callback, usually as a pipeline with an empty routing key, while cluster mode calls the
 * single-key methods once per key. Expiry arguments follow one rule: -1 removes the TTL with
 * PERSIST, and other values set one with EXPIRE or SETEX.
 */
package com.zalmevel.cache.redis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.Tuple;

/**
 * redis 操作实现类
 */
public class RedisPoolMgr{
	
	/**
	 * Replaced on every getInstance call, and set to null when the configuration turns Redis off.
	 */
	private static RedisPoolMgr redisPoolMgr = null;
	private static final Logger Log = LoggerFactory.getLogger(RedisPoolMgr.class);
	/**
	 * Shared by all instances and dereferenced by nearly every method, so calling a command method
	 * before getInstance has built a template throws a NullPointerException.
	 */
	private static RedisTemplate redisTemplate = null;
	
	/**
	 * Reloads the configuration on each call and returns null when loading gives a nonzero result
	 * or Redis is disabled, so callers must null-check the result. Each successful call builds a
	 * new template and assigns it to the static field, so instances obtained earlier also switch
	 * to the newest template.
	 */
	public static RedisPoolMgr getInstance(){
		int loadResult = RedisFileConfig.loadRedisConfig();
		if(0 != loadResult ){
			return null;
		}
		if(RedisFileConfig.isOpenRedis()) {
			redisTemplate = new RedisTemplate();
			redisPoolMgr = new RedisPoolMgr();
		}else {
			redisPoolMgr = null;
		}
		return redisPoolMgr;
	}
	
	/**
	 * 判断是否是使用集群方式
	 * @return
	 */
	public boolean isUserCluster(){
		// Reports false whenever the template is disconnected, even if the configuration is for a
		// cluster.
		boolean isCluster = false;
		if(redisTemplate.isConnected()){
			if(redisTemplate.isCluster()) isCluster = true;
		}
		return isCluster;
	}
	
	/**
	 * Reads the script, loads it, then runs it by SHA, and returns null if the script text or the
	 * SHA is null or empty. For keys ["a","b"], both the load and the evalsha are routed by "a".
	 * For an empty key list, both are routed by the script's SHA-1, because SCRIPT LOAD returns
	 * the SHA-1 hex of the script body, the same value that scriptLoad(lua) computes locally.
	 */
	public Object execLua(RedisLuaScriptReader reader,String filename,List<String> keys,List<String> args){
		Object result = null;
		String luaScript = reader.readLuaFromFile(filename);
		if(null== luaScript || "".equals(luaScript)){
			Log.error("execLua error,script is empty: keys:{},args:{}", keys,args);
		}else{
			// Routing the load by the same key that eval uses below puts the script where evalsha
			// will look for it; otherwise evalsha could reach a node that never cached the script.
			String sha = keys.isEmpty() ? scriptLoad(luaScript) : scriptLoad(luaScript, keys.get(0));
			if(null == sha || "".equals(sha)){
				Log.error("execLua error,sha is empty: keys:{},args:{}", keys,args);
			}else{
				result = eval(sha,keys,args);
			}
		}
		return result;
	}
	
	/**
	 * redis 加载lua 脚本
	 * Routed by the script's SHA-1, the key that eval takes for a script without keys.
	 * 
	 * @param lua
	 * @return sha 值
	 */
	public String scriptLoad(final String lua){
		return scriptLoad(lua, DigestUtils.sha1Hex(lua));
	}

	/**
	 * Loads the script on the node that owns routingKey's slot (in cluster mode the node that
	 * eval reaches with the same first key).
	 */
	public String scriptLoad(final String lua, final String routingKey){
		// Stays null when disconnected; otherwise holds the SHA returned by SCRIPT LOAD.
		String value = null;
		if(redisTemplate.isConnected()){
			value = redisTemplate.executeByClusterSingleNode(new RedisCallback<String>() {
				@Override
			 	public String handle(Jedis jedis) {
			 		return jedis.scriptLoad(lua);
			 	}
			 },routingKey);
		}else{
			Log.error("scriptLoad error,lua:{}", lua);
		}
		return value;
	}
	/**
	 * redis 调用脚本解析
	 * @param sha
	 * @param keys 
	 * @param args
	 * @return 执行结果
	 */
	public Object eval(final String sha,final List<String> keys,final List<String> args ){
		Object value = null;
		if(redisTemplate.isConnected()){
			value = redisTemplate.executeByClusterSingleNode(new RedisCallback<Object>() {
				@Override
				public Object handle(Jedis jedis) {
					 return jedis.evalsha(sha, keys, args);
				 }
			 },keys.isEmpty() ? sha : keys.get(0));
		}else{
			Log.error("eval error,keys:{}，sha:{}", keys,sha);
		}
		return value;
	}
	
	/**
	 * Runs KEYS with the given pattern, and the pattern string itself is passed as the routing
	 * key.
	 */
	public Set<String> Keys(final String key){
		Set<String> value = null;
        if (redisTemplate.isConnected()) {
            value = redisTemplate.executeByClusterSingleNode(new RedisCallback<Set<String>>() {
                @Override
                public Set<String> handle(Jedis jedis) {
                    return jedis.keys(key);
                }
            }, key);
        }else {
        	Log.error("keys error,key:{}", key);
        }
        return value;
	}
	
	/**
	 * The routing key is built with new String(key), which decodes the bytes in the platform
	 * default charset; the command itself still sends the raw bytes.
	 */
	public byte[] get(final byte[] key){
		byte[] value = null;
		if (redisTemplate.isConnected()) {
			value = redisTemplate.executeByClusterSingleNode(new RedisCallback<byte[]>() {
				@Override
				public byte[] handle(Jedis jedis) {
					return jedis.get(key);
				}
			}, new String(key));
		}else {
			Log.error("get error,key:{}", key);
		}
		return value;
	}
	
	/**
	 * Returns null both for a missing key and when disconnected.
	 */
	public String get(final String key){
		String value = null;
		if (redisTemplate.isConnected()) {
			value = redisTemplate.executeByClusterSingleNode(new RedisCallback<String>() {
				@Override
				public String handle(Jedis jedis) {
					return jedis.get(key);
				}
			}, key);
		}else {
			Log.error("get error,key:{}", key);
		}
		return value;
	}
	
	/**
	 * An expire of -1 issues a plain SET, which stores the value without a TTL. Any other value
	 * goes to SETEX; for example, 60 makes the key expire after 60 seconds. Returns the server's
	 * status reply, or null when disconnected.
	 */
	public String set(final String key,final String value,final int expire){
		String result = null;
		if (redisTemplate.isConnected()) {
			result = redisTemplate.executeByClusterSingleNode(new RedisCallback<String>() {
				@Override
				public String handle(Jedis jedis) {
					if(expire == -1){
						return jedis.set(key, value);
					}
					return jedis.setex(key, expire, value);
				}
			},key);
		} else {
			Log.error("set error,key:{}", key);
		}
		return result;
	}
	
	/**
	 * Byte-array form of the string set, with the same -1 rule and the routing key built as in the
	 * byte-array get.
	 */
	public String set(final byte[] key,final byte[] value,final int expire){
		String result = null;
		if (redisTemplate.isConnected()) {
			result = redisTemplate.executeByClusterSingleNode(new RedisCallback<String>() {
				@Override
				public String handle(Jedis jedis) {
					if(expire == -1){
						return jedis.set(key, value);
					}
					return jedis.setex(key, expire, value);
				}
			},new String(key));
		} else {
			Log.error("set error,key:{}", key);
		}
		return result;
	}
	
	/**
	 * Writes each entry with its own set call and its own round trip, ignores the individual
	 * replies, and always returns null.
	 */
	public String batchSet(Map<String, String> kvs,int expire){
		for (Map.Entry<String, String> kv : kvs.entrySet()) {
			set(kv.getKey(), kv.getValue(), expire);
		}
		return null;
	}
    
    
    /**
     * 批量存储多个Redis Key的hash,只适合hset存储
     * @param map redis key， map<hashkey,hashvalue>
     * @param hsetnx true:使用hsetnx,false使用hset
     * @return
     */
    public boolean batchStoreRedisHset(final Map<String, Map<String, String>> map,final int expireSecond,final boolean hsetnx){
        boolean result = true;
        if (redisTemplate.isConnected()){
            if(!redisTemplate.isCluster()){
                // The empty routing key gives one connection for the whole batch, and every key in
                // the map is sent over that one connection.
                result = redisTemplate.executeByClusterSingleNode(new RedisCallback<Boolean>() {
                    public Boolean handle(Jedis jedis) {
                        // Commands are only queued on the pipeline; replies are not read until
                        // sync.
                        Pipeline p = jedis.pipelined();
                        for (Map.Entry<String, Map<String, String>> kvs : map.entrySet()) {
                            String key = kvs.getKey();
                            if (hsetnx) {
                                for (Map.Entry<String, String> kv : kvs.getValue().entrySet()) {
                                	p.hsetnx(key, kv.getKey(), kv.getValue());
                                }
                                if(expireSecond > -1){
                                	p.expire(key, expireSecond);
                                }
                                if(expireSecond == -1){
                                	p.persist(key);
                                }
                            } else {
                                for (Map.Entry<String, String> kv : kvs.getValue().entrySet()) {
                                    // A null or empty value means the field should be removed, so
                                    // HDEL is queued instead of HSET.
                                    if (kv.getValue() == null || kv.getValue().isEmpty()) {
                                    	p.hdel(key, kv.getKey());
                                       
                                    }else{
                                    	p.hset(key, kv.getKey(), kv.getValue());
                                        
                                    }
                                }
                                if(expireSecond > -1){
                                	p.expire(key, expireSecond);
                                }
                                if(expireSecond == -1){
                                	p.persist(key);
                                }
                            }
                        }
                        // Flushes all queued commands and reads their replies; queued commands are
                        // not guaranteed to reach the server before this.
                        p.sync();
                        return true;
                    }
                }, "");
            }else {
                // Each command is a separate round trip. An exception partway through leaves the
                // earlier writes in place, and the method then returns false.
                try {
                    for (Map.Entry<String, Map<String, String>> kvs : map.entrySet()) {
                        String key = kvs.getKey();
                        if (hsetnx) {
                            for (Map.Entry<String, String> kv : kvs.getValue().entrySet()) {
                                hsetnx(key,kv.getKey(),kv.getValue());
                            }
                            if(expireSecond > -1){
                            	addExpire(key, expireSecond);
                            }
                            if(expireSecond == -1){
                            	persist(key);
                            }
                        } else {
                            for (Map.Entry<String, String> kv : kvs.getValue().entrySet()) {
                                if (kv.getValue() == null || kv.getValue().isEmpty()) {
                                	hdel(key,kv.getKey());
                                   
                                }else{
                                	hset(key,kv.getKey(),kv.getValue());
                                    
                                }
                            }
                            if(expireSecond > -1){
                            	addExpire(key, expireSecond);
                            }
                            if(expireSecond == -1){
                            	persist(key);
                            }
                        }
                    }
                }catch (Exception e){
                    result = false;
                    Log.error("ConversationRedisCacheUtil redis batch set error,map:{}, err msg:{}",map,e.getMessage());
                }
            }
            
        }
        return result;
    }
    
    /**
     * Returns false both for a missing key and when disconnected.
     */
    public boolean exists(final String key) {
		boolean value = false;
		if(redisTemplate.isConnected()){
			value = redisTemplate.executeByClusterSingleNode(new RedisCallback<Boolean>() {
				@Override
				public Boolean handle(Jedis jedis) {
					return jedis.exists(key);
				}
			},key);
		} else {
			Log.error("exists error,key:{}", key);
		}
		return value;
	}
	
	/**
	 * Always sets a TTL, unlike set, which treats -1 as meaning no expiry.
	 */
	public String setex( final byte[] key,final byte[] value,final int expire) {
		String result = null;
		if (redisTemplate.isConnected()) {
			result = redisTemplate.executeByClusterSingleNode(new RedisCallback<String>() {
				@Override
				public String handle(Jedis jedis) {
					return jedis.setex(key, expire, value);
				}
			},new String(key));
		} else {
			Log.error("setex error,key:{}", key);
		}
		return result;
	}
	
	/**
	 * String form of setex; the expire value is passed to SETEX unchanged.
	 */
	public String setex(final String key,final String value,final int expire){
		String result = null;
		if (redisTemplate.isConnected()) {
			result = redisTemplate.executeByClusterSingleNode(new RedisCallback<String>() {
				@Override
				public String handle(Jedis jedis) {
					return jedis.setex(key, expire, value);
				}
			},key);
		} else {
			Log.error("set error,key:{}", key);
		}
		return result;
	}

	/**
	 * SETNX runs first, and the expire or persist step then runs whether or not the value was
	 * written. For example, if the key already exists with a TTL of 100, a call with expire 30
	 * returns 0 but leaves the TTL at 30. An expire below -1 leaves the TTL unchanged.
	 */
	public long setnx(final String key,final String value,final int expire){
		long result = 0;
		if (redisTemplate.isConnected()) {
			result = redisTemplate.executeByClusterSingleNode(new RedisCallback<Long>() {
				@Override
				public Long handle(Jedis jedis) {
					long ret = 0;
					ret = jedis.setnx(key, value);
					if(expire > -1){
						jedis.expire(key, expire);
					}	
					if(expire == -1){
						jedis.persist(key);
					}	
					return ret;
				}
			},key);
		} else {
			Log.error("setnx error,key:{}", key);
		}
		return result;
	}
	
	/**
	 * Jedis subscribe blocks until the JedisPubSub unsubscribes, so this call holds both the
	 * calling thread and the connection for the whole subscription.
	 */
	public void subcribe(final String channel,final JedisPubSub jedisPubSub){
		
		if (redisTemplate.isConnected()) {
			redisTemplate.executeByClusterSingleNode(new RedisCallback<Long>() {
				@Override
				public Long handle(Jedis jedis) {
					long ret = 0;
					jedis.subscribe(jedisPubSub, channel);
					return ret;
				}
			},channel);
		} else {
			Log.error("subcribe error,key:{}", channel);
		}
	}
	
	/**
	 * Returns 0 whether or not the message reached any subscriber, because the receiver count from
	 * PUBLISH is not kept.
	 */
	public int publish(final String channel,final String msg){
		int result = 0;
		if (redisTemplate.isConnected()) {
			result = redisTemplate.executeByClusterSingleNode(new RedisCallback<Integer>() {
				@Override
				public Integer handle(Jedis jedis) {
					int ret = 0;
					jedis.publish(channel, msg);
					return ret;
				}
			},channel);
		} else {
			Log.error("publish error,key:{}", channel);
		}
		return result;
	}
	
	/**
	 * Returns one entry per input key, in input order: 1 when the key exists and 0 when it does
	 * not. The list is empty when the template is disconnected.
	 */
	public List<Integer> batchExists(final List<String> batchExists) {
		List<Integer> value = new ArrayList<Integer>();
		if(redisTemplate.isConnected()){
			if (!redisTemplate.isCluster()){
				// In standalone mode all EXISTS calls run one after another on the single
				// connection obtained with the empty routing key.
				List<Integer> found = redisTemplate.executeByClusterSingleNode(new RedisCallback<List<Integer>>() {
					@Override
					public List<Integer> handle(Jedis jedis) {
						List<Integer> found = new ArrayList<Integer>();
						for(String key: batchExists){
								found.add(jedis.exists(key)? 1 : 0);
						}
						return found;
					}
				},"");
				// Guards against a null result from the template before copying it into the
				// returned list.
				if(found != null){
					value.addAll(found);
				}
				
			}else{
				for (String key : batchExists) {
					value.add(exists(key) ? 1 : 0); 
		        }
			}
		}
		
		return value;
	}
	
	 /**
	  * Here any expire other than -1 goes to EXPIRE, including values below -1; Redis deletes a
	  * key whose EXPIRE timeout is zero or negative. Other methods in this class skip values below
	  * -1 instead. Returns 0 whenever connected.
	  */
	 public int hsetex(final String key,final String field,final String value,final int expireSecond){
	    int result = 0;
		if(redisTemplate.isConnected()){
			result = redisTemplate.executeByClusterSingleNode(new RedisCallback<Integer>() {
				@Override
				public Integer handle(Jedis jedis) {
					int ret = 0;
					jedis.hset(key, field, value);
					if(expireSecond != -1){
						jedis.expire(key, expireSecond);
					}
					if(expireSecond == -1){
						jedis.persist(key);
					}		
					return ret;
				}
			},key);
		} else {
			Log.error("hsetex error,key:{}", key);
		}
	    return result;
	}
	 
    /**
     * Returns 0 whether the field was new or overwritten, because the HSET reply is not kept.
     */
    public int hset(final String key,final String field,final String value){
        int result = 0;
		if(redisTemplate.isConnected()){
			result = redisTemplate.executeByClusterSingleNode(new RedisCallback<Integer>() {
				@Override
				public Integer handle(Jedis jedis) {
					int ret = 0;
					jedis.hset(key, field, value);	
					return ret;
				}
			},key);
		} else {
			Log.error("hsetex error,key:{}", key);
		}
        return result;
    }
	
    /**
     * Entries with a null or empty field name or value are logged and skipped rather than written.
     * The expiry rule runs once, after all fields are written, and the method always returns 0.
     */
    public int batchHset(final String key, Map<String, String> fvs,final int expireSecond) {
		for (Map.Entry<String, String> kv : fvs.entrySet()) {
			if (kv.getValue() == null || kv.getValue().isEmpty()||kv.getKey() == null || kv.getKey().isEmpty()) {
				Log.warn("RedisPoolMgr batchHset ,key or value is null redisKey :{} ,key:{} ,value :{}",key,kv.getKey(),kv.getValue());
            }else{
            	hset(key,kv.getKey(),kv.getValue());
            }
        }
        if(expireSecond > -1){
        	addExpire(key, expireSecond);
        }
        if(expireSecond == -1){
        	persist(key);
        }
        return 0;
    }
    
    /**
     * Removes the key's TTL so that it no longer expires; the log text reuses the hsetex message.
     */
    public void persist(final String key){
    	if(redisTemplate.isConnected()){
			redisTemplate.executeByClusterSingleNode(new RedisCallback<Integer>() {
				@Override
				public Integer handle(Jedis jedis) {
					int ret = 0;
					jedis.persist(key);	
					return ret;
				}
			},key);
		} else {
			Log.error("hsetex error,key:{}", key);
		}
    }
    
    /**
     * Unlike the single-key batchHset, this form passes every field to hset without filtering null
     * or empty entries. It applies the expiry rule to each outer key after that key's fields are
     * written.
     */
    public  int batchHset(final Map<String, Map<String, String>> map, final int expireSecond) {
        for (Map.Entry<String, Map<String, String>> kvs : map.entrySet()) {
            String key = kvs.getKey();
            for (Map.Entry<String, String> kv :kvs.getValue().entrySet()) {
                hset(key, kv.getKey(), kv.getValue());
            }
            if(expireSecond > -1){
            	addExpire(key, expireSecond);
            }
            if(expireSecond == -1){
            	persist(key);
            }
        }
        return 0;
    }
    /**
     * HSETNX leaves an existing field unchanged, and its reply is not returned.
     */
    public void hsetnx(final String key, final String k, final String kv){
    	if(redisTemplate.isConnected()){
    		redisTemplate.executeByClusterSingleNode(new RedisCallback<Boolean>() {
    			@Override
    			public Boolean handle(Jedis jedis) {
    				jedis.hsetnx(key, k, kv);	
    				return true;
    			}
    		},key);
    	} else {
    		Log.error("hsetnx,error,key:{},k:{},v:{}", key, k, kv);
    	}
    }
    
    /**
     * Adds absent fields only and never changes any key's TTL; always returns 0.
     */
    public int batchHsetnx(final Map<String, Map<String, String>> map){
		for (Map.Entry<String, Map<String, String>> kvs : map.entrySet()) {
			String key = kvs.getKey();
			for (Map.Entry<String, String> kv :kvs.getValue().entrySet()) {
				hsetnx(key, kv.getKey(), kv.getValue());
			}
		}
		return 0;
	}
    
    /**
     * Writes the same field and value into each key with one hset call per key.
     */
    public int batchHsetWithKey(final Set<String> keys, String field, String value){
    	for(String key : keys){
    		hset(key, field, value);
    	}
    	return 0;
    }
    
    /**
     * Redis answers HGETALL on a missing key with an empty map, so null here comes only from a
     * disconnected template.
     */
    public Map<String, String> hgetall(final String key) {
    	Map<String, String> value = null;
    	if(redisTemplate.isConnected()){
    		value = redisTemplate.executeByClusterSingleNode(new RedisCallback<Map<String,String>>() {
                @Override
                public Map<String,String> handle(Jedis jedis) {
                    return jedis.hgetAll(key);
                }
            }, key);
        } else {
        	Log.error("hgetall error,key:{}", key);
        }
        return value;
    }
    /**
     * 批量redis hgetall list 形式返回
     * @param keys
     * @return
     */
    public List<Map<String,String>> batchHgetall(List<String> keys){
    	List<Map<String,String>> result = new ArrayList<Map<String,String>>();
		for(String key : keys){
			Map<String,String> value = hgetall(key);
			if(value == null){
				continue;
			}
			result.add(value);
		}
		return result;
    }
    
    public String hget(final String key, final String field){
    	String value = null;
    	if(redisTemplate.isConnected()){
    		value = redisTemplate.executeByClusterSingleNode(new RedisCallback<String>() {
    			@Override
    			public String handle(Jedis jedis) {
    				return jedis.hget(key, field);
    			}
    		},key);
    	} else {
    		Log.error("hget error,key:{}", key);
    	}
    	return value;
    }
    
    /**
     * Returns false only when disconnected. Any expire other than -1 is passed to EXPIRE, and -1
     * removes the TTL.
     */
    public boolean hmset(final String key,final Map<String, String> datas,final int expireSecond) {
    	boolean value = true;
    	if(redisTemplate.isConnected()){
			   value =	redisTemplate.executeByClusterSingleNode(new RedisCallback<Boolean>() {
				@Override
				public Boolean handle(Jedis jedis) {
					jedis.hmset(key, datas);
					if(expireSecond != -1){
						jedis.expire(key, expireSecond);
					}
					if(expireSecond == -1){
						jedis.persist(key);
					}
					return true;
				}
			},key);
		} else {
			Log.error("hmset error,key:{}", key);
			value = false;
		}
        return value;
    }
    
    /**
     * Returns the result of the last hmset call only, so a failure on an earlier key is not
     * reported; an empty map returns true.
     */
    public boolean batchHmset(final Map<String, Map<String, String>> keys_map, int expireSecond) {
    	boolean value = true;
		for (Map.Entry<String, Map<String, String>> entry : keys_map.entrySet()) {
			String key = entry.getKey();
			 value =  hmset(key, entry.getValue(),expireSecond);
		}
		return value;
    }
   
    /**
     * Returns the field's value after the increment. A missing key or field starts from 0, so the
     * first call with value 5 returns 5.
     */
    public long hincrBy(final String key, final String field, final long value) {
    	long result = 0;
    	if(redisTemplate.isConnected()){
			result = redisTemplate.executeByClusterSingleNode(new RedisCallback<Long>() {
				@Override
				public Long handle(Jedis jedis) {
					return jedis.hincrBy(key, field, value);
				}
			},key);
		} else {
			Log.error("hincrBy error,key:{}", key);
		}
    	
        return result;
    }
    
    /**
     * Standalone mode queues every increment on one pipeline; cluster mode sends one hincrBy per
     * field. Always returns 0.
     */
    public long batchHincrBy(final Map<String, Map<String, Long>> keys_map) {
    	if (redisTemplate.isConnected()){
    		if(!redisTemplate.isCluster()){
    			redisTemplate.executeByClusterSingleNode(new RedisCallback<Integer>() {
    				public Integer handle(Jedis jedis) {
    					Pipeline p = jedis.pipelined();
    					for (Map.Entry<String, Map<String, Long>> entry : keys_map.entrySet()) {
    						String key = entry.getKey();
    						for (Map.Entry<String, Long> field : entry.getValue().entrySet()) {
    							p.hincrBy(key, field.getKey(), field.getValue());
    						}
    					}
    					p.sync();
    					return null;
    				}
    			},"");
    		}else{
    			for (Map.Entry<String, Map<String, Long>> entry : keys_map.entrySet()) {
    				String key = entry.getKey();
    				for (Map.Entry<String, Long> field : entry.getValue().entrySet()) {
    					  hincrBy(key, field.getKey(), field.getValue());
    				}
    			}
    		}
    	}
        return 0;
    }
    
    /**
     * Adds the same amount to the same field in every key and always returns true.
     */
    public boolean batchHincrBy(final Set<String> keys,final String field,final long value) {
    	for(String key :keys){
    		hincrBy(key,field,value);
    	}
    	return true;
    }
    

    /**
     * Returns 0 when DEL removed exactly one key and 3 otherwise, for example when the key was
     * already missing. Returns 0 when disconnected.
     */
    public int del(final byte[] key) {
    	Integer value = 0;
    	if(redisTemplate.isConnected()){
    		value = redisTemplate.executeByClusterSingleNode(new RedisCallback<Integer>() {
                @Override
                public Integer handle(Jedis jedis) {
                	int value = 0;
                    long i = 0;
					i = jedis.del(key);
                    if (i == 1) {
                        value = 0;
                    } else {
                        value = 3;
                    }
                    return value;
                }
            }, new String(key));
        } else {
        	Log.error("del error,key:{}", key);
        }
        return value;
    }
    
    /**
     * String form of del, with the same 0 and 3 results.
     */
    public int del(final String key) {
    	Integer value = 0;
    	if(redisTemplate.isConnected()){
			value = redisTemplate.executeByClusterSingleNode(new RedisCallback<Integer>() {
				@Override
				public Integer handle(Jedis jedis) {
					int value = 0;
					long i = 0;
					i = jedis.del(key);

					if (i == 1) {
						value = 0;
					} else {
						value = 3;
					}
					return value;
				}
			}, key);
		} else {
			Log.error("del error,key:{}", key);
		}
        return value;
    }
    
    /**
     * Standalone mode pipelines every DEL; cluster mode deletes key by key. Always returns true.
     */
    public boolean batchDel(final Set<String> keys) {
    	if (redisTemplate.isConnected()){
    		if(!redisTemplate.isCluster()){
    			redisTemplate.executeByClusterSingleNode(new RedisCallback<Boolean>() {
    				public Boolean handle(Jedis jedis) {
    					Pipeline p = jedis.pipelined();
    					for (String key : keys) {
    						p.del(key);
    					}
    					p.sync();
    					return null;
    				}
    			},"");
    		}else{
    			for(String key : keys){
    				del(key);
    			}
    		}
    	}
    	return true;
    }
    
    /**
     * Uses the same 0 and 3 convention as del: 0 when exactly one field was removed, and 3, with a
     * debug log, when nothing was removed.
     */
    public int hdel(final String key, final String field) {
    	int ret = 0;
    	if(redisTemplate.isConnected()){
    		ret =     redisTemplate.executeByClusterSingleNode(new RedisCallback<Integer>() {
    			@Override
    			public Integer handle(Jedis jedis) {
    				long delNum = jedis.hdel(key, field);
    				int value = 0;
    				if (delNum == 1) {
    					value = 0;
    				} else {
    					Log.debug("JedisPoolImpl hdel nothing, key:{}, field:{}",key,field);
    					value = 3;
    				}
    				return value;
    			}
    		},key);
    	} else {
    		Log.error("hdel error,key:{}", key);
    	}
    	return ret;
    }
    
    /**
     * Both push methods return the list length after the push, or 0 when disconnected.
     */
    public long lpush(final String key,final String value){
    	long result = 0;
    	if(redisTemplate.isConnected()){
			result = redisTemplate.executeByClusterSingleNode(new RedisCallback<Long>() {
				@Override
				public Long handle(Jedis jedis) {
					return jedis.lpush(key, value);
				}
			},key);
		} else {
			Log.error("lpush error,key:{}", key);
		}
    	return result;
    }

    public long rpush(final String key,final String value){
    	long result = 0;
    	if(redisTemplate.isConnected()){
			result = redisTemplate.executeByClusterSingleNode(new RedisCallback<Long>() {
				@Override
				public Long handle(Jedis jedis) {
					return jedis.rpush(key, value);
				}
			},key);
		} else {
			Log.error("rpush error,key:{}", key);
		}
    	return result;
    }
    
    /**
     * Returns null for an empty or missing list as well as when disconnected.
     */
    public String rpop(final String key){
	   String value = null;
	   if(redisTemplate.isConnected()){
		   value = redisTemplate.executeByClusterSingleNode(new RedisCallback<String>() {
			@Override
			public String handle(Jedis jedis) {
				return jedis.rpop(key);
			}
		},key);
	}else{
		Log.error("rpop error,key:{}", key);
	}
	   return value;
    }
    
    /**
     * Indexes are inclusive, and negative values count from the tail; for example, 0 and -1 return
     * the whole list.
     */
    public List<String> lrange(final String key,final long start,final long end){
	   List<String> value = null;
	   if(redisTemplate.isConnected()){
		   value = redisTemplate.executeByClusterSingleNode(new RedisCallback<List<String>>() {
			@Override
			public List<String> handle(Jedis jedis) {
				return jedis.lrange(key,start,end);
			}
		},key);
	}else{
		Log.error("lrange error key :{},start:{},end:{}",key,start,end);
	}
	   return value;
    }
    
    /**
     * Keeps only the inclusive index range and drops the rest; ltrim(key, 0, 99) keeps the first
     * 100 elements.
     */
    public String ltrim(final String key, final long start, final long end){
    	String value = null;
	   if(redisTemplate.isConnected()){
		value = redisTemplate.executeByClusterSingleNode(new RedisCallback<String>() {
			@Override
			public String handle(Jedis jedis) {
				return jedis.ltrim(key, start, end);
			}
		},key);
	}else {
		Log.error("ltrim error ,key:{},start:{},end:{}",key,start,end);
	}
	   return value;
    }
    
    /**
     * Both score bounds are inclusive.
     */
    public Set<String> zrangeByScore(final String key,final double min, final double max) {
    	Set<String> value =null;
    	if(redisTemplate.isConnected()){
			value = redisTemplate.executeByClusterSingleNode(new RedisCallback<Set<String>>() {
				@Override
				public Set<String> handle(Jedis jedis) {
					return jedis.zrangeByScore(key, min, max);
				}
			},key);
		}else{
			Log.error("zrangeByScore error ,key:{},min:{},max:{}",key,min,max);
		}
        return value;
    }
    
    /**
     * Uses the same -1 rule as the other methods, but returns true even when disconnected and logs
     * nothing in that case.
     */
    public boolean addExpire(final String key,final int expire){
    	boolean value = true;
    	if(redisTemplate.isConnected()){
			value = redisTemplate.executeByClusterSingleNode(new RedisCallback<Boolean>() {
				@Override
				public Boolean handle(Jedis jedis) {
					if(expire != -1){
						jedis.expire(key, expire);
					}	
					if(expire == -1){
						jedis.persist(key);
					}	
					return true;
				}
			},key);
		}
    	return value;
    }
    
    /**
     * Adds the member with the given score, then applies the expiry rule to the whole key. Any
     * value other than -1 goes to EXPIRE. Returns 0 whenever connected.
     */
    public int zadd(final String key,final long score,final String member,final int expire) {
    	int value = 0;
    	if(redisTemplate.isConnected()){
			value = redisTemplate.executeByClusterSingleNode(new RedisCallback<Integer>() {
				@Override
				public Integer handle(Jedis jedis) {
					jedis.zadd(key, score, member);
					if(expire != -1){
						jedis.expire(key, expire);
					}	
					if(expire == -1){
						jedis.persist(key);
					}	
					return 0;
				}
			},key);
		}else{
			Log.error("zadd,error,key:{},score:{},member:{},expire:{}",key,score,member,expire);
		}
    	
        return value;
    }
    /**
     * Adds every member of the map in one ZADD, where map keys are members and map values are
     * scores, then applies the expiry rule. Returns 0.
     */
    public long zadd(final String key,final Map<String, Double> scoreMembers,final int expire) {
    	long value = 0;
    	if(redisTemplate.isConnected()){
			value = redisTemplate.executeByClusterSingleNode(new RedisCallback<Long>() {
				@Override
				public Long handle(Jedis jedis) {
					jedis.zadd(key, scoreMembers);
					if(expire != -1){
						jedis.expire(key, expire);
					}	
					if(expire == -1){
						jedis.persist(key);
					}	
					return 0L;
				}
			},key);
		}else{
			Log.error("zadd,error,key:{},scoreMembers:{},expire:{}",key,scoreMembers,expire);
		}
		return value;
	}
    
    /**
     * Standalone mode queues the expire or persist after every member, so the key receives it once
     * per member; the final TTL is the same either way. Cluster mode sends one zadd per member.
     */
    public int batchzaddKey(final String key, final long score, final Collection<String> members,final int seconds) {
		if (redisTemplate.isConnected()){
			if(!redisTemplate.isCluster()){
				redisTemplate.executeByClusterSingleNode(new RedisCallback<Integer>() {
					public Integer handle(Jedis jedis) {
						Pipeline p = jedis.pipelined();
						for (String member : members) {
							p.zadd(key, score, member);
							if(seconds != -1){
								p.expire(key, seconds);
							}
							if(seconds == -1 ){
								p.persist(key);
							}
						}
						p.sync();
						return null;
					}
				},"");
			}else{
				for(String member : members){
						zadd(key, score, member, seconds);
				}
			}
			
		}
		return 0;
	}
    
    /**
     * Adds one member with one score to each key, with the expiry rule applied per key.
     */
    public int batchzaddKey(final Set<String> keys, final long score, final String member,final int seconds) {
		if (redisTemplate.isConnected()){
			if(!redisTemplate.isCluster()){
				redisTemplate.executeByClusterSingleNode(new RedisCallback<Integer>() {
					public Integer handle(Jedis jedis) {
						Pipeline p = jedis.pipelined();
						for (String key : keys) {
							p.zadd(key, score, member);
							if(seconds != -1){
								p.expire(key, seconds);
							}
							if(seconds == -1 ){
								p.persist(key);
							}
						}
						p.sync();
						return null;
					}
				},"");
			}else{
				for(String key : keys){
						zadd(key, score, member, seconds);
				}
			}
			
		}
		return 0;
	}
    
    /**
     * Outer map keys are sorted-set keys; inner map keys are members and inner values are scores.
     */
    public int batchzaddKey(final Map<String, Map<String,Long>> keysMembers) {
		if (redisTemplate.isConnected()){
			if(!redisTemplate.isCluster()){
				redisTemplate.executeByClusterSingleNode(new RedisCallback<Integer>() {
					public Integer handle(Jedis jedis) {
						Pipeline p = jedis.pipelined();
						for (Map.Entry<String, Map<String, Long>> kvs : keysMembers.entrySet()) {
							String key = kvs.getKey();
							for (Map.Entry<String, Long> kv :kvs.getValue().entrySet()) {
								// The Long score is widened to the double that ZADD takes; values
								// above 2^53 can lose precision.
								p.zadd(key, kv.getValue().longValue(), kv.getKey());
							}
						}
						p.sync();
						return 0;
					}
				},"");
			}else{
				// The cluster path passes -1, so every touched key is also made persistent, while
				// the pipelined path leaves TTLs unchanged.
				for (Map.Entry<String, Map<String, Long>> kvs : keysMembers.entrySet()) {
					String key = kvs.getKey();
					for (Map.Entry<String, Long> kv :kvs.getValue().entrySet()) {
						zadd(key, kv.getValue().longValue(), kv.getKey(), -1);
					}
				}
			}
			
		}
		return 0;
	}
    
    /**
     * String bounds accept Redis syntax such as "(5" for exclusive bounds or "-inf" and "+inf".
     * Results start at offset 0 and hold at most limitCount members.
     */
    public Set<String> zrangeByScore(final String key, final String min, final String max,final int limitCount) {
    	Set<String> value =null;
    	if(redisTemplate.isConnected()){
			value = redisTemplate.executeByClusterSingleNode(new RedisCallback<Set<String>>() {
				@Override
				public Set<String> handle(Jedis jedis) {
					return jedis.zrangeByScore(key, min, max,0,limitCount);
				}
			},key);
		}else{
			Log.error("zrangeByScore ,error,key:{},min:{},max:{},limitCount:{}",key,min,max,limitCount);
		}
    	
        return value;
    }
    
    /**
     * Returns true whenever connected, whether or not any member was present, and false only when
     * disconnected.
     */
    public boolean zrem(final String key, final String[] values){
    	boolean result = true;
    	if(redisTemplate.isConnected()){
    		result = redisTemplate.executeByClusterSingleNode(new RedisCallback<Boolean>() {
    			@Override
    			public Boolean handle(Jedis jedis) {
    				 jedis.zrem(key,values);
    				 return true;
    			}
    		},key);
    	}else{
    		Log.error("zrem,error,key:{},value:{}",key,values);
    		result = false;
    	}
    	return result;
    }
    
    public boolean zrem(final String key,final String value){
    	boolean result = true;
    	if(redisTemplate.isConnected()){
    		result = redisTemplate.executeByClusterSingleNode(new RedisCallback<Boolean>() {
    			@Override
    			public Boolean handle(Jedis jedis) {
    				 jedis.zrem(key,value);
    				 return true;
    			}
    		},key);
    	}else{
    		Log.error("zrem,error,key:{},value:{}",key,value);
    		result = false;
    	}
    	return result;
    }
    
    /**
     * Converts the set to an array so that all members go out in one ZREM.
     */
    public boolean batchZrem(final String key,final Set<String> members){
    	return zrem(key,members.toArray(new String[members.size()]));
    }
    
    /**
     * Standalone mode sends one ZREM per key, without a pipeline, on one connection; cluster mode
     * calls zrem per key. Always returns true.
     */
    public boolean batchZrem(final List<String> keys,final String member){
    	if (redisTemplate.isConnected()){
    		if(!redisTemplate.isCluster()){
    			redisTemplate.executeByClusterSingleNode(new RedisCallback<Boolean>() {
    				public Boolean handle(Jedis jedis) {
    					for (String key : keys) {
							jedis.zrem(key, member);
    					}
    					return true;
    				}
    			},"");
    		}else{
    			for(String key : keys){
    				zrem(key, member);
    			}
    		}
    	}else{
    		Log.error("batchZrem,error,redis not connection ,keys:{},member:{}",keys,member);
    	}
    	return true;
    }
    
    /**
     * Returns null when the member or key is absent, as well as when disconnected.
     */
    public Double zscore(final String key,final String member){
    	Double value = null;
    	if(redisTemplate.isConnected()){
    		value = redisTemplate.executeByClusterSingleNode(new RedisCallback<Double>() {
    			@Override
    			public Double handle(Jedis jedis) {
    				return jedis.zscore(key, member);
    			}
    		},key);
    	}else{
    		Log.error("zscore,error,key:{},member:{}",key,member);
    	}
    	return value;
    }
    
    public long llen(final String key){
    	Long value = 0L;
    	if(redisTemplate.isConnected()){
    		value = redisTemplate.executeByClusterSingleNode(new RedisCallback<Long>() {
    			@Override
    			public Long handle(Jedis jedis) {
    				return jedis.llen(key);
    			}
    		},key);
    	}else{
    		Log.error("llen,error,key:{}",key);
    	}
    	return value;
    }
    
    /**
     * Fetches a single HSCAN page. COUNT is only a hint for the page size, so callers loop with
     * the returned cursor until it is "0".
     */
    public ScanResult<Map.Entry<String, String>> hscan(final String key,final String cursor,final String pattern,final int limit) {
        ScanResult<Map.Entry<String, String>> value = null;
        if (redisTemplate.isConnected()) {
            value = redisTemplate.executeByClusterSingleNode(new RedisCallback<ScanResult<Map.Entry<String, String>>>() {
                @Override
                public ScanResult<Map.Entry<String, String>> handle(Jedis jedis) {
                	ScanParams scanParams = new ScanParams();
                	scanParams.count(limit);
                	scanParams.match(pattern);
                    return jedis.hscan(key, cursor, scanParams);
                }
            }, key);
        }else{
        	Log.error("hscan,error,key:{},cursor:{},pattern:{},limit:{}",key,cursor,pattern,limit);
        }
        return value;
    }
    
    /**
     * Sends only the value, on the given channel, and returns the result of publish.
     */
    public int   broadCastStatusChange(String channel, String key, String value){
		return publish(channel, value);
    }
    
    /**
     * The value is stored with a TTL and then published, both on the connection routed by key.
     * Returns 0 when connected and 1 when disconnected.
     */
    public int UpdateStatus(final String channel,final String key,final String value,final int expire) {
		int result = 0;
		if (redisTemplate.isConnected()) {
			result = redisTemplate.executeByClusterSingleNode(new RedisCallback<Integer>() {
				@Override
				public Integer handle(Jedis jedis) {
						jedis.setex(key, expire, value);
						jedis.publish(channel,value);
					return 0;
				}
			},key);
		} else {
			Log.error("UpdateStatus,error,channel:{},key:{},value:{},expire:{}",channel,key,value,expire);
			result = 1;
		}
		return result;
	}
    
    /**
     * Returns one SCAN page, routed by the cursor string. The caller passes the returned cursor
     * back in, starting from "0", until "0" comes back again.
     */
    public ScanResult<String>  GetUserInfoList(final String redisCursor,final String pattern,final int count) {
        ScanResult<String> value = null;
        if (redisTemplate.isConnected()) {
            value = redisTemplate.executeByClusterSingleNode(new RedisCallback<ScanResult<String>>() {
                @Override
                public ScanResult<String> handle(Jedis jedis) {
                	ScanParams scanParams = new ScanParams(); 
                	scanParams.match(pattern);
                	scanParams.count(count);
                    return jedis.scan(redisCursor, scanParams);
                }
            }, redisCursor);
        }else{
        	Log.error("getUserInfoList,error,redisCursor:{},pattern:{},count:{}",redisCursor,pattern,count);
        }
        return value;
    }
    
    public String setRedisCacheObject(String name,String key,CacheObject value){
    	return null;
    }
    
    public CacheObject getRedisCacheObject(String name,String key){
    	return null;
    }

    public void deleteRedisCacheObject(String name,String key){
    	
    }
    public void clearRedisCacheObject(String name){
    	
    }
    
    public int getRedisCacheSize(String name){
    	return 0;
    }
    
    public boolean isRedisCacheEmpty(String name){
    	return false;
    }
    
    public List<CacheObject> getRedisCacheValues(String name){
    	return null;
    }
    
    public boolean isRedisCacheContainsKey(String name,String key){
    	return false;
    }
    
    public Map<String, CacheObject> getRedisCacheMap(String name){
    	return null;
    }
    
    public void clearRedisCache(){
    	
    }
    
    /**
     * 从路由表中删除指定key的路由信息
     * @param key
     */
    public void removeRedisRoute(final String key){
    	if(redisTemplate.isConnected()){
			redisTemplate.executeByClusterSingleNode(new RedisCallback<Boolean>() {
				@Override
				public Boolean handle(Jedis jedis) {
					jedis.hdel("RedisRoutingTable", key);
					return true;
				}
			},"RedisRoutingTable");
		}else{
			Log.error("removeRedisRoute,error,key:{}",key);
		}
    }
    
    
    /**
     * Any exception from ZRANGE is turned into an empty set, so an error looks the same as an
     * empty range. Null is returned only when disconnected.
     */
    public Set<String> zrange(final String key,final long start,final long end){
    	Set<String> value = null;
    	if(redisTemplate.isConnected()){
			value = redisTemplate.executeByClusterSingleNode(new RedisCallback<Set<String>>() {
				@Override
				public Set<String> handle(Jedis jedis) {
					Set<String> set = new HashSet<String>();
					try {
						set = jedis.zrange(key, start, end);
					} catch (Exception e) {
						set = new HashSet<String>();
					}
					return set;
				}
			},key);
		}else{
			Log.error("zrange,error,key:{},start:{},end:{}",key,start,end);
		}
    	return value;
    }
    
    /**
     * Like zrange, but each Tuple also carries the member's score; the range is by rank,
     * inclusive.
     */
    public Set<Tuple> zrangeWithScores(final String key,final long start,final long end){
    	Set<Tuple> value = null;
    	if(redisTemplate.isConnected()){
			value = redisTemplate.executeByClusterSingleNode(new RedisCallback<Set<Tuple>>() {
				@Override
				public Set<Tuple> handle(Jedis jedis) {
					return jedis.zrangeWithScores(key, start, end);
				}
			},key);
		}else{
			Log.error("zrangeWithScore,key:{},start:{},end:{}",key,start,end);
		}
    	return value;
    }
    
    /**
     * Counts members whose scores lie within the inclusive range start to end.
     */
    public long zcount(final String key,final long start,final long end){
    	long value = 0;
    	if(redisTemplate.isConnected()){
			value = redisTemplate.executeByClusterSingleNode(new RedisCallback<Long>() {
				@Override
				public Long handle(Jedis jedis) {
					return jedis.zcount(key, start, end);
				}
			},key);
		}else{
			Log.error("zcount,key:{},start:{},end:{}",key,start,end);
		}
    	return value;
    }
    
    /**
     * Returns 0 for a missing key, and also when disconnected, without logging.
     */
    public long zcard(final String key){
    	long value = 0;
    	if(redisTemplate.isConnected()){
			value = redisTemplate.executeByClusterSingleNode(new RedisCallback<Long>() {
				@Override
				public Long handle(Jedis jedis) {
					return jedis.zcard(key);
				}
			},key);
		}
    	return value;
    }
    
    /**
     * Ranks are 0-based and inclusive, and negative values count from the highest-ranked end; this
     * method returns 0 whatever was removed.
     */
    public long zremrangeByRank(final String key,final long start ,final long end){
    	long value = 0;
    	if(redisTemplate.isConnected()){
    		 redisTemplate.executeByClusterSingleNode(new RedisCallback<Long>() {
    			@Override
    			public Long handle(Jedis jedis) {
    				return jedis.zremrangeByRank(key, start, end);
    			}
    		},key);
    	}else{
    		Log.error("zremrangeByRank,error,key:{},start:{},end:{}",key,start,end);
    	}
    	return value;
    }
    
    /**
     * Reads and then removes the same rank range as two separate commands on one connection, so
     * changes made between them by other clients are not covered. Any exception gives an empty
     * set.
     */
    public Set<String> zRangeAndRemByRank(final String key, final long start,final long end){
    	Set<String> value = null;
    	if(redisTemplate.isConnected()){
    		value = redisTemplate.executeByClusterSingleNode(new RedisCallback<Set<String>>() {
    			@Override
    			public Set<String> handle(Jedis jedis) {
    				Set<String> result = new HashSet<String>();
    				try {
    					result = jedis.zrange(key, start, end);
    					jedis.zremrangeByRank(key, start, end);
    				} catch (Exception e) {
    					result = new HashSet<String>();
    				}
    				return result;
    			}
    		},key);
    	}else{
    		Log.error("zRangeAndRemByRand,error,key:{},start:{},end:{}",key,start,end);
    	}
    	return value;
    }
    
    /**
     * Reports whether the value is a member, using whether ZRANK returns a rank. Returns true when
     * disconnected.
     */
    public boolean zrank(final String key,final String value){
    	boolean result = true;
    	if(redisTemplate.isConnected()){
    		result = redisTemplate.executeByClusterSingleNode(new RedisCallback<Boolean>() {
    			@Override
    			public Boolean handle(Jedis jedis) {
    				return jedis.zrank(key, value) == null ? false : true ;
    			}
    		},key);
    	}else{
    		Log.error("zrand,error,key:{},value:{}",key,value);
    	}
    	return result;
    }
    
    /**
     * ZREVRANGEBYSCORE takes the upper bound first, which is why max is passed before min. Offset
     * and limitCount then page through the results in descending score order.
     */
    public Set<String> zrevrangeByScore(final String key,final Long min,final Long max,final int offset,final int limitCount){
    	Set<String> value = null;
    	if(redisTemplate.isConnected()){
    		value = redisTemplate.executeByClusterSingleNode(new RedisCallback<Set<String>>() {
    			@Override
    			public Set<String> handle(Jedis jedis) {
    				return jedis.zrevrangeByScore(key, max.longValue(), min.longValue(), offset, limitCount);
    			}
    		},key);
    	}else{
    		Log.error("zrevrangeByScore,error,key:{},min:{},max:{},offset:{},limitCount:{}",key,min,max,offset,limitCount);
    	}
    	return value;
    }
    
    /**
     * Removes members whose scores lie in the inclusive range and returns how many were removed.
     */
    public Long zremrangeByScore(final String key,final Long min, final Long max){
    	Long value = 0L;
    	if(redisTemplate.isConnected()){
    		value = redisTemplate.executeByClusterSingleNode(new RedisCallback<Long>() {
    			@Override
    			public Long handle(Jedis jedis) {
    				return jedis.zremrangeByScore(key, min.longValue(), max.longValue());
    			}
    		},key);
    	}else{
    		Log.error("zremrangeByScore,error,key:{},min:{},max:{}",key,min,max);
    	}
    	return value;
    }
    
    /**
     * Runs the whole SCAN iteration in one call, starting from the given cursor and looping until
     * the server returns cursor "0". Here limit is only the per-step COUNT hint, not a cap on the
     * result size. SCAN may return a key more than once, so the list can hold duplicates.
     */
    public List<String> scan(final String cursor,final String pattern,final int limit){
    	List<String> value = null;
    	if(redisTemplate.isConnected()){
    		value = redisTemplate.executeByClusterSingleNode(new RedisCallback<List<String>>() {
    			@Override
    			public List<String> handle(Jedis jedis) {
    				String s = cursor;
    				List<String> result = new ArrayList<String>();
    				ScanParams scanParams = new ScanParams();
    				scanParams.count(limit);
    				scanParams.match(pattern);
    				do{
    					ScanResult<String> scan = jedis.scan(s,scanParams);
    					result.addAll(scan.getResult());
    					s=scan.getStringCursor();
    				}while(!"0".equals(s));
    				return result;
    			}
    		},cursor);
    	}else{
    		Log.error("scan,error,cursor:{},pattern:{},limit:{}",cursor,pattern,limit);
    	}
    	return value;
    }
    
    /**
     * Returns Redis TTL semantics: seconds left, -1 for a key without expiry, and -2 for a missing
     * key.
     */
    public long getExpire(final String key){
    	Long value = 0L;
    	if(redisTemplate.isConnected()){
    		value = redisTemplate.executeByClusterSingleNode(new RedisCallback<Long>() {
    			@Override
    			public Long handle(Jedis jedis) {
    				return jedis.ttl(key);
    			}
    		},key);
    	}else{
    		Log.error("getExpire,error,key:{}",key);
    	}
    	return value;
    }
    
    /**
     * Passes key as the INFO section name, such as "memory", and also uses it as the routing key.
     */
    public String info(final String key){
    	String value = null;
    	if(redisTemplate.isConnected()){
    		value = redisTemplate.executeByClusterSingleNode(new RedisCallback<String>() {
    			@Override
    			public String handle(Jedis jedis) {
    				return jedis.info(key);
    			}
    		},key);
    	}else{
    		Log.error("info,error,key:{}",key);
    	}
    	return value;
    }
    
    /**
     * Empties the database on the connection reached with the empty routing key.
     */
    public String flushdb(){
    	String value = null;
    	if(redisTemplate.isConnected()){
    		value = redisTemplate.executeByClusterSingleNode(new RedisCallback<String>() {
    			@Override
    			public String handle(Jedis jedis) {
    				return jedis.flushDB();
    			}
    		},"");
    	}else{
    		Log.error("flushDB error");
    	}
    	return value;
    }
    
    /**
     * Returns one ZSCAN page; the caller supplies the cursor and the scan parameters and continues
     * until the cursor is "0".
     */
    public ScanResult<Tuple> zscan(final String key, final String cursor, final ScanParams scanParams){
        ScanResult<Tuple> value = null;
        if (redisTemplate.isConnected()) {
            value = redisTemplate.executeByClusterSingleNode(new RedisCallback<ScanResult<Tuple>>() {
                @Override
                public ScanResult<Tuple> handle(Jedis jedis) {
                    return jedis.zscan(key, cursor, scanParams);
                }
            }, key);
        }else{
        	Log.error("zscan,error,key:{},cursor:{},scanParams:{}",key,cursor,scanParams);
        }
        return value;
    }
    
    /**
     * Returns whether the hash at key has the given field; false when disconnected.
     */
    public boolean hexists(final String key,final String string){
    	boolean value = false;
    	if(redisTemplate.isConnected()){
    		value = redisTemplate.executeByClusterSingleNode(new RedisCallback<Boolean>() {
    			@Override
    			public Boolean handle(Jedis jedis) {
    				return jedis.hexists(key, string);
    			}
    		},key);
    	}else{
    		Log.error("hexists,error,key:{},string:{}",key,string);
    	}
    	return value;
    }

    /**
     * For each key, counts members scored from 1 to now. When that count exceeds
     * maxMessageStoreQuantityOfTargetid + 10, it takes the members at ranks 1 to 11, skipping rank
     * 0. Each of them is treated as a key name and deleted, then removed from the set. For
     * example, with a limit of 100 and a count of 120, 120 > 110, so up to 11 members go. The
     * zcount and zrange calls are this class's own methods, so they run as separate requests,
     * while the DEL and ZREM commands are queued on the pipeline.
     */
    public void deleteExpiredData(final Set<String> zaddKeys, final int maxMessageStoreQuantityOfTargetid){
        if(redisTemplate.isConnected() ){
            if(!redisTemplate.isCluster()) {
                redisTemplate.executeByClusterSingleNode(new RedisCallback<Boolean>() {
                    @Override
                    public Boolean handle(Jedis jedis) {
                        Pipeline p = jedis.pipelined();
                        for (String key : zaddKeys) {
                            if (zcount(key, 1, System.currentTimeMillis()) > maxMessageStoreQuantityOfTargetid + 10 ) {
                                Set<String> msgIds = zrange(key, 1, 11);
                                for (String msgId : msgIds) {
                                    p.del(msgId);
                                }
                                p.zrem(key, msgIds.toArray(new String[msgIds.size()]));
                            }
                        }
                        p.sync();
                        return true;
                    }

                }, "");
            }else{
                for (String key : zaddKeys) {
                    if (zcount(key, 1, System.currentTimeMillis()) > maxMessageStoreQuantityOfTargetid + 10 ) {
                        Set<String> msgIds = zrange(key, 1, 11);
                        batchDel(msgIds);
                        zrem(key, msgIds.toArray(new String[msgIds.size()]));
                    }
                }
            }
        }
    }
    
    /**
     * In standalone mode this removes the ranks 1 to count - max - 10. For example, with max 100
     * and count 115 that is ranks 1 to 5, which is 5 members. The cluster branch always takes the
     * fixed ranks 1 to 11.
     */
    public void deleteExpiredData(final String zaddKey, final int maxMessageStoreQuantityOfTargetid){
        if(redisTemplate.isConnected()){
            if(!redisTemplate.isCluster()) {
                redisTemplate.executeByClusterSingleNode(new RedisCallback<Boolean>() {
                    @Override
                    public Boolean handle(Jedis jedis) {
                        long count = zcount(zaddKey, 1L, System.currentTimeMillis());
                        if ( count > maxMessageStoreQuantityOfTargetid + 10 ) {
                            Set<String> msgIds = zrange(zaddKey, 1, count-maxMessageStoreQuantityOfTargetid-10);
                            for (String msgId : msgIds) {
                                jedis.del(msgId);
                            }
                            jedis.zrem(zaddKey, msgIds.toArray(new String[msgIds.size()]));
                        }
                        return true;
                    }

                }, "");
            }else{
                if (zcount(zaddKey, 1, System.currentTimeMillis()) > maxMessageStoreQuantityOfTargetid + 10 ) {
                    Set<String> msgIds = zrange(zaddKey, 1, 11);
                    batchDel(msgIds);
                    zrem(zaddKey, msgIds.toArray(new String[msgIds.size()]));
                }
            }
        }
    }

    /**
     * Starts at rank 0. In standalone mode it removes the ranks 0 to count - max - 9; with max 100
     * and count 115 that is ranks 0 to 6, which is 7 members. The cluster branch always removes
     * ranks 0 to 10.
     */
    public void deleteExpiredDataAll(final String zaddKey, final int maxMessageStoreQuantityOfTargetid){
        if(redisTemplate.isConnected()){
            if(!redisTemplate.isCluster()) {
                redisTemplate.executeByClusterSingleNode(new RedisCallback<Boolean>() {
                    @Override
                    public Boolean handle(Jedis jedis) {
                        long count = zcount(zaddKey, 1L, System.currentTimeMillis());
                        if ( count > maxMessageStoreQuantityOfTargetid + 10 ) {
                            Set<String> msgIds = zrange(zaddKey, 0, count-maxMessageStoreQuantityOfTargetid-9);
                            for (String msgId : msgIds) {
                                jedis.del(msgId);
                            }
                            jedis.zrem(zaddKey, msgIds.toArray(new String[msgIds.size()]));
                        }
                        return true;
                    }

                }, "");
            }else{
                if (zcount(zaddKey, 1, System.currentTimeMillis()) > maxMessageStoreQuantityOfTargetid + 10 ) {
                    Set<String> msgIds = zrange(zaddKey, 0, 10);
                    batchDel(msgIds);
                    zrem(zaddKey, msgIds.toArray(new String[msgIds.size()]));
                }
            }
        }
    }
}
