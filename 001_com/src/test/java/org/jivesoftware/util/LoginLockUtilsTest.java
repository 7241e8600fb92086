/*
 * Drives the login lock through ten failed logins for one user name, checking after each failure
 * how long the lock has left and whether canRemoveDisabled still holds, then clears the lock with
 * a successful login. RedisHome.use runs before getInstance, and the name gets System.nanoTime
 * appended so counts left by earlier runs are not picked up.
 */
package org.jivesoftware.util;

import static org.junit.jupiter.api.Assertions.*;

import com.zalmevel.cache.redis.RedisHome;

import org.junit.jupiter.api.Test;

/** Job 6: the login lock kept in the stand-alone Redis. */
class LoginLockUtilsTest {

    @Test
    void failuresLockLongerAndSuccessClears() throws Exception {
        RedisHome.use(RedisHome.STANDALONE);
        String user = "t3user" + System.nanoTime();
        LoginLockUtils lock = LoginLockUtils.getInstance();
        // The lock lasts 60 s for failures 1 to 5, then grows by 60 s per failure up to 300 s. A
        // reading passes if it is at most the lock and more than 5 s below it, e.g. 56 to 60 for
        // the first failure.
        long[] lockSeconds = {60, 60, 60, 60, 60, 120, 180, 240, 300, 300};
        for (int i = 0; i < lockSeconds.length; i++) {
            lock.recordCacheWhenLoginFailed(user);
            long remaining = lock.getRemainingLockTime(user);
            assertTrue(remaining <= lockSeconds[i] && remaining > lockSeconds[i] - 5, "failure " + (i + 1) + ": " + remaining);
            // Only the first four failures keep canRemoveDisabled true.
            assertEquals(i < 4, LoginLockUtils.canRemoveDisabled(user), "failure " + (i + 1));
        }
        lock.clearCacheWhenLoginSuccess(user);
        assertEquals(-2, lock.getRemainingLockTime(user));
        assertTrue(LoginLockUtils.canRemoveDisabled(user));
    }
}
