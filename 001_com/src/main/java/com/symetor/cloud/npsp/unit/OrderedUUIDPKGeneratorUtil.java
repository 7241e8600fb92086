/*
 * Builds 32-hex-digit keys from the current time, a shared counter and random bits. Keys made in
 * the same millisecond sort by the counter until it wraps.
 */
package com.symetor.cloud.npsp.unit;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 生成按时间有序的唯一主键：32位十六进制，前12位为毫秒时间，其后为序号和随机数
 */
public class OrderedUUIDPKGeneratorUtil {

    private static final AtomicLong SEQUENCE = new AtomicLong();

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String generate() {
        long seq = SEQUENCE.incrementAndGet() & 0xFFFFFFL;
        // The key is 12 hex digits of milliseconds, then 6 digits of the counter masked to 24 bits
        // (it wraps after 16777215), then 14 digits of the random value shifted down to 56 bits.
        return String.format("%012x%06x%014x", System.currentTimeMillis(), seq, RANDOM.nextLong() >>> 8);
    }
}
