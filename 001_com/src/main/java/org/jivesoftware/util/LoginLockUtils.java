/*
 * Tracks failed logins per username in Redis to drive an escalating lock. A failure bumps a
 * counter held under username plus "_verifyDuration" and mirrors it into "login_" plus username,
 * whose expiry is the lock. getRemainingLockTime reads that expiry, canRemoveDisabled compares the
 * mirrored count with 5, and a successful login deletes all four related keys.
 */
package org.jivesoftware.util;

import com.zalmevel.openfirecache.redis.RedisUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginLockUtils {

    private static final Logger Log = LoggerFactory.getLogger(LoginLockUtils.class);
    private static final String VERIFY_DURATION = "_verifyDuration";
    private static final int BASE_TIME_UNIT = 60;   // 最小锁的单位为一分钟.
    private static LoginLockUtils inst = null;

    public static LoginLockUtils getInstance(){
        return null == inst ? new LoginLockUtils():inst;
    }

    public void clearCacheWhenLoginSuccess(String username) {
        if (null != username){
            String newUsername = "login_"+username;
            RedisUtils.delValue(newUsername);
            RedisUtils.delValue(username+VERIFY_DURATION);
            RedisUtils.delValue("lockedTimes_"+username);
            RedisUtils.delValue("lockedUser_"+username);
        }
    }

    public void recordCacheWhenLoginFailed(String username) {
        String newUsername = "login_"+username;
        int failedTimes = 1;
        String verifyDurationToken = username+VERIFY_DURATION;
        String verifyDuration = RedisUtils.getValue(verifyDurationToken);
        if (null != verifyDuration){
            failedTimes = Integer.parseInt(verifyDuration);
            failedTimes++;
        }
        String faliedTimesStr = String.valueOf(failedTimes);
        int seconds = calculateLockSeconds(faliedTimesStr);
        RedisUtils.setValue(newUsername,faliedTimesStr,seconds);
        // The counter lives twice as long as the lock, so a failure soon after the lock ends keeps
        // escalating: after a stored count of 5, the sixth failure sets a 120-second lock and a
        // 240-second counter.
        RedisUtils.setValue(verifyDurationToken,faliedTimesStr,seconds << 1);
    }

    /**
     * Maps the count text to seconds: 1 to 5 give 60, 6 gives 120, 7 gives 180, 8 gives 240, and
     * anything else gives 300.
     */
    private int calculateLockSeconds(String faildTimes){
        return switch (faildTimes){
            case "0","1","2","3","4","5" -> BASE_TIME_UNIT * 1;
            case "6" -> BASE_TIME_UNIT * 2;
            case "7" -> BASE_TIME_UNIT * 3;
            case "8" -> BASE_TIME_UNIT * 4;
            default -> BASE_TIME_UNIT * 5;
        };
    }

    public long getRemainingLockTime(String username) {
        username = "login_" + username;
        return (null != username ? RedisUtils.getExpire(username) :-1);
    }

    public static boolean canRemoveDisabled(String username){
        String time = "0";
        if (null != username){
            username = "login_" + username;
            if (null != RedisUtils.getValue(username)){
                time = RedisUtils.getValue(username);
            }
        }
        return Integer.parseInt(time) < 5;
    }
}
