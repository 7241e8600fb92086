/*
 * Map backed by ConcurrentHashMap whose entries lapse EXPIRE_MILLIS after put. get treats lapsed
 * entries as absent, and put first sweeps out every lapsed entry. DEFAULT is one process-wide
 * instance shared by all callers of getDefault.
 */
package com.symetor.esafe.crypto.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 带过期时间的缓存（防重放）：条目保留 EXPIRE_MILLIS，覆盖数据时间戳允许的窗口（超前1分钟、滞后3分钟）
 */
public class CacheMap<K, V> {
	private static final long EXPIRE_MILLIS = 4 * 60 * 1000L;
	private static final CacheMap<Object, Object> DEFAULT = new CacheMap<>();

	private final Map<K, Entry<V>> map = new ConcurrentHashMap<>();

	private static class Entry<V> {
		final V value;
		final long expireAt;

		Entry(V value, long expireAt) {
			this.value = value;
			this.expireAt = expireAt;
		}
	}

	public static CacheMap<Object, Object> getDefault() {
		return DEFAULT;
	}

	public V get(Object key) {
		Entry<V> entry = map.get(key);
		if (entry == null) {
			return null;
		}
		if (entry.expireAt <= System.currentTimeMillis()) {
			// The two-argument remove drops the entry only if it is still this expired one, so a
			// fresh put that races in is kept.
			map.remove(key, entry);
			return null;
		}
		return entry.value;
	}

	public V put(K key, V value) {
		long now = System.currentTimeMillis();
		map.values().removeIf(e -> e.expireAt <= now);
		Entry<V> old = map.put(key, new Entry<>(value, now + EXPIRE_MILLIS));
		// Returns the old value only while it was still live: a put at t=0 and again at t=100000
		// returns the first value, but at t=240000 it returns null.
		return old == null || old.expireAt <= now ? null : old.value;
	}
}
