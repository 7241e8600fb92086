/*
 * Writes temporary Jive homes holding a conf/cache.properties for the local Redis modes, and
 * builds managers from them. use makes a new temp directory, points JiveGlobals at it and writes
 * the open flag and password pw ahead of the given lines. write bumps a shared timestamp so every
 * file looks newer than the one before. mgr chains mode, use and RedisPoolMgr.getInstance.
 */
package com.zalmevel.cache.redis;

import java.io.File;
import java.nio.file.Files;

import org.jivesoftware.util.JiveGlobals;

/**
 * Test homes for the Redis servers that .ci/redis.sh starts. RedisFileConfig reloads only a file
 * newer than the last one it read, so each home is written fresh, with a strictly newer mtime.
 */
public final class RedisHome {
    public static final String STANDALONE = "clusterType=standAlone\ncache.redis.host=127.0.0.1\ncache.redis.port=16379\n";
    public static final String SENTINEL = "clusterType=Sentinel\nmasterName=mymaster\ncache.redis.host=127.0.0.1\ncache.redis.port=26380\n";
    public static final String CLUSTER = "clusterType=cluster\ncache.redis.host=127.0.0.1,127.0.0.1,127.0.0.1\ncache.redis.port=17001,17002,17003\n";

    /**
     * Last modification time handed out, in milliseconds; it only grows across all homes in the
     * JVM.
     */
    private static long last;

    public static String mode(String name) {
        return switch (name) {
            case "standalone" -> STANDALONE;
            case "sentinel" -> SENTINEL;
            // Any name other than standalone or sentinel yields the cluster settings.
            default -> CLUSTER;
        };
    }

    /** Makes a new Jive home whose conf/cache.properties holds the lines (password pw unless given). */
    public static File use(String lines) throws Exception {
        File home = Files.createTempDirectory("redis-home").toFile();
        JiveGlobals.setHomeDirectory(home.getPath());
        // The default open flag and password come first, ahead of the caller's lines.
        return write(home, "cache.redis.open=true\ncache.redis.passwd=pw\n" + lines);
    }

    /** Rewrites HOME/conf/cache.properties with exactly these lines. */
    public static File write(File home, String content) throws Exception {
        File conf = new File(home, "conf/cache.properties");
        conf.getParentFile().mkdirs();
        Files.writeString(conf.toPath(), content);
        // Worked example: if last is 5000 and the new file reports 3000, last becomes 5001, so two
        // writes within one clock tick still get different times.
        last = Math.max(last + 1, conf.lastModified());
        conf.setLastModified(last);
        return home;
    }

    public static RedisPoolMgr mgr(String mode) throws Exception {
        use(mode(mode));
        return RedisPoolMgr.getInstance();
    }
}
