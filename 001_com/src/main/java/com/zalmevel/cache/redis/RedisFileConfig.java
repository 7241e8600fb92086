/*
 * Holds process-wide Redis connection and pool settings in static fields, seeded with built-in
 * defaults and overwritten by loadRedisConfig from conf/cache.properties under the Jive home
 * directory. loadRedisConfig re-reads the file only when its modification time is newer than the
 * last one loaded, so callers can invoke it repeatedly and only changes are applied. The password
 * can be taken plain, AES-decrypted, or replaced by an account and password pair fetched through
 * KmsUtils. Getters and setters expose the shared values, and getRandomExpireSecond spreads cache
 * expiry times around a base value.
 */
package com.zalmevel.cache.redis;

import com.zalmevel.util.KmsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.jivesoftware.util.AesEncryptor;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisFileConfig {
    private static final Logger Log = LoggerFactory.getLogger(RedisFileConfig.class);

    public final static String UserSaltTag = "salt";
    public final static String UserServerKeyTag = "serverkey";
    public final static String UserStoredKeyTag = "storedkey";
    public final static String UserNameTag = "name";
    public final static String UserEmailTag = "email";
    public final static String UserCreationDateTag = "cdate";
    public final static String UserModificationDateTag = "mdate";
    public final static String UserIterationsTag = "iters";
    public final static String UserIsTurnOverTag = "isTurnover";
    public final static String UserIsExternalTag = "isExternal";
    public final static String UserServerUrlTag = "serverUrl";
    public final static String UserEncryptedPasswdTag = "encryptedpassword";

    private static int ExpireSecond = 60 * 60 * 24 * 6; // 6天
    private static int OFFSETSECOND = 60 * 60 * 24 * 2; // 随机过期时间2天
    private static Random random = new Random();

    /**
     * Return codes of loadRedisConfig; 0 means the file was loaded, or was unchanged while the
     * cache is switched on.
     */
    public static int ERROR_REDIS_CACHE_OPEN_FAILED = 120;
    public static int ERROR_FILE_NOT_EXIST = 127;

    /**
     * Keys read from cache.properties; the AES, KMS, masterName, clusterType and sslOpen keys are
     * inline literals in loadRedisConfig instead.
     */
    private static String CACHE_OPEN_TAG = "cache.redis.open";
    private static String CACHE_HOST = "cache.redis.host";
    private static String CACHE_PORT = "cache.redis.port";
    private static String CACHE_MAX_CON = "cache.redis.maxcon";         // max con
    private static String CACHE_MAX_CON_SUPRATHRESHOLD = "cache.redis.suprathreshold";
    private static String CACHE_MAX_IDLE = "cache.redis.maxidle";       // max idle
    private static String CACHE_MAX_WAIT = "cache.redis.maxwait";       // max wait
    private static String CACHE_TEST = "cache.redis.test";              // on borrow,check con
    private static String CACHE_RETURN_TEST = "cache.return.test";              // on return,check con
    private static String CACHE_PASS_WORD = "cache.redis.passwd";
    private static String CACHE_CONN_TIMEOUT = "cache.redis.conn.timeout.millisecond";
    private static String CACHE_DATABASE = "cache.redis.database";

    private static String BOOLEAN_DEFAULT_VALUE = "false";
    private static String CACHE_CONFIG_FILENAME = "conf" + File.separator + "cache.properties";

    /**
     * Built-in defaults, used until loadRedisConfig succeeds; for the host and password, a missing
     * key keeps whatever value the field already holds.
     */
    private static String RedisCacheHost = "127.0.0.1";
    private static String RedisCachePort = "6379";
    private static int RedisPoolMaxCon = 500;
    private static int RedisPoolMaxConSuprathreshold = 400;
    private static int RedisPoolMaxIdle = 5;
    private static int RedisPoolMaxWait = 100;
    private static boolean RedisPoolBorrowTest = false;
    private static boolean RedisPoolReturnTest = false;
    private static String RedisPasswd = "";
    private static int RedisConnTimeout = 2000;
    private static String masterName = null;
    private static String clusterType = null;
    private static int redisDatabase = 0;
    private static boolean isSsl = false;

    /**
     * Modification time of the last file read; resetting it to 0 forces the next loadRedisConfig
     * call to parse the file again.
     */
    private static volatile long lastModified = 0;

    /**
     * Remembered across calls so an unchanged file still reports the disabled state with code 120.
     */
    private static boolean isOpenRedis = true;

    /**
     * Returns ExpireSecond plus rand % OFFSETSECOND; because nextInt can be negative, the result
     * lies strictly between ExpireSecond - OFFSETSECOND and ExpireSecond + OFFSETSECOND. With the
     * defaults of 518400 and 172800 seconds, rand = -200000 gives 518400 - 27200 = 491200. The
     * generator is then reseeded with the drawn value.
     */
    public static int getRandomExpireSecond(){
        int rand = random.nextInt();
        random.setSeed(rand);
        return ExpireSecond + rand % OFFSETSECOND;
    }

    /**
     * Shrinks the offset to a third of the new base whenever the offset is at least as large as
     * the base, keeping results above zero for a positive base. For example, setExpireSecond(3600)
     * turns 172800 into 1200, giving values strictly between 2400 and 4800. The offset is only
     * ever reduced here, never raised again.
     */
    public static void setExpireSecond(int expireSecond) {
        ExpireSecond = expireSecond;
        if (OFFSETSECOND >= ExpireSecond) {
            OFFSETSECOND = ExpireSecond / 3;
        }
    }

    /**
     * Returns 127 when the file is missing, and 120 when the cache is switched off or reading
     * fails. Parsing happens only when the file is newer than the last one loaded.
     */
    public static int loadRedisConfig() {
        int ret = 0;
        String home = JiveGlobals.getHomeDirectory();
        String configPath = home + File.separator + CACHE_CONFIG_FILENAME;
        File configFile = new File(configPath);
        if (!configFile.exists()) {
            Log.warn("optimize, redis config not exist, if no use redis as optimize, ignore this. file: " + configPath);
            return ERROR_FILE_NOT_EXIST;
        } else {
            if (configFile.lastModified() > lastModified) {
                Log.info("optimize, load redis config: " + configPath);
                // Recorded before parsing, so a file that disables the cache is not parsed again
                // until it changes; the IOException path clears it so the next call retries.
                lastModified = configFile.lastModified();
                Properties properties = new Properties();
                InputStream is = null;
                try {
                    is = new FileInputStream(configFile);
                    properties.load(is);

                    // A missing or non-"true" cache.redis.open disables Redis and returns before
                    // any other setting is read, so the earlier values stay in place.
                    if (!Boolean.valueOf(properties.getProperty(CACHE_OPEN_TAG, BOOLEAN_DEFAULT_VALUE))) {
                        Log.warn("no open cache for optimize");
                        isOpenRedis = false;
                        return ERROR_REDIS_CACHE_OPEN_FAILED;
                    } else {
                        isOpenRedis = true;
                    }
                    RedisCacheHost = properties.getProperty(CACHE_HOST, RedisCacheHost);
                    // Unlike the host, a missing port falls back to the literal "6379" rather than
                    // the current field value.
                    RedisCachePort = properties.getProperty(CACHE_PORT, "6379");
                    RedisPoolMaxCon = Integer.valueOf(properties.getProperty(CACHE_MAX_CON, "500"));
                    // The default is four fifths of the max connection count just read, using
                    // integer division: 500 gives 400, and 7 gives 5.
                    RedisPoolMaxConSuprathreshold = Integer.valueOf(properties.getProperty(CACHE_MAX_CON_SUPRATHRESHOLD, String.valueOf(4 * RedisPoolMaxCon / 5)));
                    RedisPoolMaxIdle = Integer.valueOf(properties.getProperty(CACHE_MAX_IDLE, "5"));
                    RedisPoolMaxWait = Integer.valueOf(properties.getProperty(CACHE_MAX_WAIT, "100"));
                    RedisPoolBorrowTest = Boolean.valueOf(properties.getProperty(CACHE_TEST, BOOLEAN_DEFAULT_VALUE));
                    RedisPoolReturnTest = Boolean.valueOf(properties.getProperty(CACHE_RETURN_TEST, BOOLEAN_DEFAULT_VALUE));

                    RedisPasswd = properties.getProperty(CACHE_PASS_WORD, RedisPasswd);

                    // When AESEncry is true, the configured password is treated as AES ciphertext
                    // and replaced by its decryption.
                    boolean AESEncry = Boolean.valueOf(properties.getProperty("AESEncry", "false"));
                    if(AESEncry){
                        AesEncryptor aes = new AesEncryptor();
                        String tempredisPassword = RedisPasswd;
                        RedisPasswd = aes.decrypt(tempredisPassword);
                        Log.info("redis pwd decrypted");
                    }
                    //KMS
                    String roleName = properties.getProperty("kms.roleName");
                    String secretName = properties.getProperty("kms.secretName");
                    String endPoint = properties.getProperty("kms.endPoint");
                    String regionId = properties.getProperty("kms.regionId");
                    // KMS is used only when the region and all three other kms.* keys are
                    // non-empty. Its result then overrides the password, including one decrypted
                    // above, with "AccountName:AccountPassword" from the secret map.
                    if(regionId != null && !regionId.isEmpty()){ //regionId等于空不再走KMS
                        if(roleName != null && !roleName.isEmpty() && secretName != null && !secretName.isEmpty() && endPoint != null && !endPoint.isEmpty()){
                            Map<String, String> map = getUserAndPasswordPair(roleName, secretName, endPoint, regionId);
                            String kmsUsername = map.get("AccountName");
                            String kmsPassword = map.get("AccountPassword");
                            RedisPasswd = kmsUsername + ":" + kmsPassword;
                            Log.info("redis ,loadProperties ,username :{} ", kmsUsername);
                        }
                    }

                    RedisConnTimeout = Integer.valueOf(properties.getProperty(CACHE_CONN_TIMEOUT, "2000"));
                    // Missing masterName becomes an empty string and missing clusterType becomes
                    // "Sentinel", replacing the null defaults.
                    masterName = properties.getProperty("masterName", "");
                    clusterType = properties.getProperty("clusterType", "Sentinel");
                    isSsl = Boolean.valueOf(properties.getProperty("sslOpen", "false"));
                    redisDatabase = Integer.valueOf(properties.getProperty(CACHE_DATABASE, "0"));
                    System.out.println("load redis cache config for optimize, addr:" + RedisCacheHost + ":" + RedisCachePort +
                            ", max con:" + RedisPoolMaxCon + ", max idle:" + RedisPoolMaxIdle + ", max wait:" + RedisPoolMaxWait);
                    Log.info("load redis cache config for optimize, addr:" + RedisCacheHost + ":" + RedisCachePort +
                            ", max con:" + RedisPoolMaxCon + ", max idle:" + RedisPoolMaxIdle + ", max wait:" + RedisPoolMaxWait);
                } catch (IOException e) {
                    System.err.println("optimize, load redis config failed, if no use redis as cache, ignore this. err: " + e.getMessage());
                    Log.error("optimize, load redis config failed, if no use redis as cache, ignore this. err: " + e.getMessage());
                    // Clearing the timestamp makes the next call try to read the same file again
                    // instead of treating it as loaded.
                    lastModified = 0;
                    return ERROR_REDIS_CACHE_OPEN_FAILED;
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            Log.error("loadRedisConfig,error={}", e.getMessage());
                            // A failure to close also forces a reload on the next call, although
                            // this call still returns 0.
                            lastModified = 0;
                        }
                    }
                }
            } else {
                // The file is unchanged since the last load; only the remembered disabled state
                // matters, and an enabled state falls through to return 0.
                if (!isOpenRedis) {
                    return ERROR_REDIS_CACHE_OPEN_FAILED;
                }
            }
        }
        return ret;
    }

    /**
     * Delegates to KmsUtils; loadRedisConfig reads the "AccountName" and "AccountPassword" entries
     * of the returned map.
     */
    private static Map<String,String> getUserAndPasswordPair(String roleName, String secretName, String endPoint, String regionId) {
        Map<String, String> map = KmsUtils.getSecretValue(roleName, secretName, endPoint, regionId);
        return map;
    }

    public static String getMasterName() {
        return masterName;
    }

    public static void setMasterName(String masterName) {
        RedisFileConfig.masterName = masterName;
    }

    public static String getClusterType() {
        return clusterType;
    }

    public static void setClusterType(String clusterType) {
        RedisFileConfig.clusterType = clusterType;
    }

    public static String getRedisCacheHost() {
        return RedisCacheHost;
    }

    public static void setRedisCacheHost(String redisCacheHost) {
        RedisCacheHost = redisCacheHost;
    }

    public static String getRedisCachePort() {
        return RedisCachePort;
    }

    public static void setRedisCachePort(String redisCachePort) {
        RedisCachePort = redisCachePort;
    }

    public static int getRedisPoolMaxCon() {
        return RedisPoolMaxCon;
    }

    public static void setRedisPoolMaxCon(int redisPoolMaxCon) {
        RedisPoolMaxCon = redisPoolMaxCon;
    }

    public static int getRedisPoolMaxIdle() {
        return RedisPoolMaxIdle;
    }

    public static void setRedisPoolMaxIdle(int redisPoolMaxIdle) {
        RedisPoolMaxIdle = redisPoolMaxIdle;
    }

    public static int getRedisPoolMaxWait() {
        return RedisPoolMaxWait;
    }

    public static void setRedisPoolMaxWait(int redisPoolMaxWait) {
        RedisPoolMaxWait = redisPoolMaxWait;
    }

    public static boolean isRedisPoolBorrowTest() {
        return RedisPoolBorrowTest;
    }

    public static void setRedisPoolBorrowTest(boolean redisPoolBorrowTest) {
        RedisPoolBorrowTest = redisPoolBorrowTest;
    }

    /**
     * No setter exists for the timeout; only loadRedisConfig changes it.
     */
    public static int getRedisConnTimeout() {
        return RedisConnTimeout;
    }

    /**
     * May hold the plain configured value, an AES-decrypted value, or "user:password" from KMS,
     * depending on the flags in the file.
     */
    public static String getRedisPasswd() {
        return RedisPasswd;
    }

    public static int getRedisPoolMaxConSuprathreshold() {
        return RedisPoolMaxConSuprathreshold;
    }

    public static void setRedisPoolMaxConSuprathreshold(int redisPoolMaxConSuprathreshold) {
        RedisPoolMaxConSuprathreshold = redisPoolMaxConSuprathreshold;
    }

    public static boolean isRedisPoolReturnTest() {
        return RedisPoolReturnTest;
    }

    public static void setRedisPoolReturnTest(boolean redisPoolReturnTest) {
        RedisPoolReturnTest = redisPoolReturnTest;
    }

    public static boolean isOpenRedis() {
        return isOpenRedis;
    }

    /**
     * Changes the in-memory switch only; an unchanged file leaves it as set here, but a newer file
     * overwrites it on the next load.
     */
    public static void setOpenRedis(boolean isOpenRedis) {
        RedisFileConfig.isOpenRedis = isOpenRedis;
    }

    public static int getRedisDatabase() {
        return redisDatabase;
    }

    public static void setRedisDatabase(int redisDatabase) {
        RedisFileConfig.redisDatabase = redisDatabase;
    }

    public static boolean isSsl() {
        return isSsl;
    }

    public static void setSsl(boolean isSsl) {
        RedisFileConfig.isSsl = isSsl;
    }

}
