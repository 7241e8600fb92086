package com.symetor.cloud.npsp.unit;

import com.symetor.cloud.npsp.entity.Element;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 缓存工具
 */
public class StaticCacheUtil {

    /**
     * Entries are never removed. Expired entries stay in the map until the same key is set again.
     */
    private static Map<String, Element> map = new ConcurrentHashMap<>();

    /**
     * 设置缓存 超时时间秒
     *
     * @param key        key
     * @param value      value
     * @param expireTime 超时时间 单位 S
     */
    public static void set(String key, String value, int expireTime) {
    	//过期时间
        Date expireDate = CalculateSecondTimeInterval(new Date(), expireTime);
        map.put(key, new Element(value, expireDate));
    }

    /**
     * 获取缓存 为空返回null
     *
     * @param key 获取的key
     * @return 存在则返回字符串缓存值，不存在则返回null
     */
    public static String get(String key) {
        // 判断值是否存在
        if (map.containsKey(key) && map.get(key).getExpireDate().after(new Date())) {
            return map.get(key).getValue();
        }
        return null;
    }
    
    private static Date CalculateSecondTimeInterval(Date baseDate, int timeDiff) {

    	Calendar calendar = Calendar.getInstance();
		calendar.setTime(baseDate);
		//秒
		calendar.add(Calendar.SECOND, timeDiff);
        return calendar.getTime();

    }

}
