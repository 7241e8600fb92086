/*
 * Runs RedisTest.main against the local stand-alone server chosen by system properties and
 * compares everything it prints. System.out is swapped for a buffer and restored in finally, so a
 * failure in main cannot leave output captured. The expected output is a two-item list followed by
 * an empty list.
 */
package com.zalmevel.cache.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** Job 7: RedisTest's main pointed at the local stand-alone Redis, which takes RedisTest's password too. */
class RedisTestMainTest {

    @Test
    void mainAddsListsAndRemoves() {
        System.setProperty("redis.test.host", "127.0.0.1");
        System.setProperty("redis.test.port", "16379");
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            RedisTest.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Removing carriage returns lets the comparison hold with either line ending.
        assertEquals("[test, ssss]\n[]\n", buf.toString().replace("\r", ""));
    }
}
