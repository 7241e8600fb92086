/*
 * Checks how RedisFileConfig reads conf/cache.properties and how RedisPoolMgr.getInstance reacts,
 * using RedisHome to write fresh homes against a local Redis. Each step rewrites the file and then
 * calls loadRedisConfig or getInstance, so order matters: each assertion reads what the previous
 * write left. Passwords are covered in plain form, AES-encrypted under AESEncry, and from a KMS
 * secrets file named by a system property.
 */
package com.zalmevel.cache.redis;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.jivesoftware.util.AesEncryptor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.exceptions.JedisDataException;

class RedisFileConfigTest {

    /** Leaves the stand-alone settings in force for the tests that run after these in this JVM. */
    @AfterAll
    static void backToStandAlone() throws Exception {
        RedisHome.use(RedisHome.STANDALONE);
    }

    /** Job 1: the file is read, a changed file is read again, AES and KMS passwords. */
    @Test
    void configIsReadAndReloadedWithAesAndKmsPasswords() throws Exception {
        File home = RedisHome.use(RedisHome.STANDALONE);
        RedisPoolMgr mgr = RedisPoolMgr.getInstance();
        // A 30-second key proves the manager reaches the server before the file is changed.
        assertEquals("OK", mgr.set("t3:cfg", "v", 30));
        assertEquals("v", mgr.get("t3:cfg"));

        String enc = new AesEncryptor().encrypt("pw");
        // enc is AesEncryptor's output for "pw"; with AESEncry=true, loadRedisConfig returns 0 and
        // getRedisPasswd yields the plain "pw".
        RedisHome.write(home, "cache.redis.open=true\nAESEncry=true\ncache.redis.passwd=" + enc + "\n" + RedisHome.STANDALONE);
        assertEquals(0, RedisFileConfig.loadRedisConfig());
        assertEquals("pw", RedisFileConfig.getRedisPasswd());

        File secrets = new File(home, "kms.properties");
        Files.writeString(secrets.toPath(), "redis.sec.AccountName=acct\nredis.sec.AccountPassword=s3cret\n");
        // The property stays set for the rest of the JVM, so later tests see it too.
        System.setProperty("kms.secrets.file", secrets.getPath());
        RedisHome.write(home, "cache.redis.open=true\ncache.redis.passwd=pw\nkms.roleName=r\nkms.secretName=redis.sec\n"
                + "kms.endPoint=kms.local\nkms.regionId=local\n" + RedisHome.STANDALONE);
        assertEquals(0, RedisFileConfig.loadRedisConfig());
        // With the kms settings present, the password becomes AccountName:AccountPassword from the
        // secrets file, "acct:s3cret", in place of passwd=pw.
        assertEquals("acct:s3cret", RedisFileConfig.getRedisPasswd());
    }

    @Test
    void missingOrClosedConfigGivesNoManager() throws Exception {
        File home = RedisHome.use(RedisHome.STANDALONE);
        // Deleting the file makes loadRedisConfig report ERROR_FILE_NOT_EXIST and getInstance
        // return null.
        new File(home, "conf/cache.properties").delete();
        assertEquals(RedisFileConfig.ERROR_FILE_NOT_EXIST, RedisFileConfig.loadRedisConfig());
        assertNull(RedisPoolMgr.getInstance());

        RedisHome.write(home, "cache.redis.open=false\n");
        // With cache.redis.open=false, getInstance is null even before loadRedisConfig is called,
        // and loadRedisConfig then reports ERROR_REDIS_CACHE_OPEN_FAILED.
        assertNull(RedisPoolMgr.getInstance());
        assertEquals(RedisFileConfig.ERROR_REDIS_CACHE_OPEN_FAILED, RedisFileConfig.loadRedisConfig());
    }

    /** clusterType is matched without case; the template gives every connection back, also on errors. */
    @Test
    void templateMatchesTypeAndReturnsConnectionsOnErrors() throws Exception {
        RedisHome.use("clusterType=STANDALONE\ncache.redis.host=127.0.0.1\ncache.redis.port=16379\n");
        RedisPoolMgr mgr = RedisPoolMgr.getInstance();
        assertFalse(mgr.isUserCluster());
        // 520 setex calls with a negative expiry each throw, and a successful set afterwards shows
        // that the failures did not drain the pool.
        for (int i = 0; i < 520; i++) {
            assertThrows(JedisDataException.class, () -> mgr.setex("t3:bad", "v", -5));
        }
        assertEquals("OK", mgr.set("t3:after", "v", 30));

        RedisHome.use("clusterType=ring\ncache.redis.host=127.0.0.1\ncache.redis.port=16379\n");
        // An unknown clusterType "ring" still gives a manager, whose get returns null for the key
        // written before.
        assertNull(RedisPoolMgr.getInstance().get("t3:after"));
    }
}
