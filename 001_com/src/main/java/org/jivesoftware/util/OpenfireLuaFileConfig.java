/*
 * Serves Redis Lua scripts from Java string constants instead of reading files, keyed by the
 * requested file name. Both scripts take a key pattern as KEYS[1] and walk the whole keyspace with
 * SCAN in batches hinted at 500 keys, looping until the cursor comes back as 0; one sums the
 * matches, the other deletes them.
 */
package org.jivesoftware.util;

import com.zalmevel.cache.redis.RedisLuaScriptReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenfireLuaFileConfig implements RedisLuaScriptReader {
    private static final Logger Log = LoggerFactory.getLogger(OpenfireLuaFileConfig.class);


    /**
     * "redisCount.lua" gives the count script, "redisDelete.lua" the delete script, any other
     * name null.
     */
    @Override
    public String readLuaFromFile(String fileName) {
        if ("redisCount.lua".equals(fileName)) {
            return getRedisCountLua();
        }
        return "redisDelete.lua".equals(fileName) ? getRedisDeleteLua() : null;
    }

    /**
     * Adds the length of each SCAN batch to a running total and returns it; table.getn suits the
     * Lua 5.1 interpreter that Redis embeds.
     */
    String getRedisCountLua(){
        return "local pattern = KEYS[1];\n" +
                "local total = 0\n" +
                "local cursor = 0\n" +
                "local resp = redis.call('SCAN', cursor, 'MATCH', pattern, 'COUNT', 500)\n" +
                "cursor = tonumber(resp[1])\n" +
                "total = table.getn(resp[2]) + total\n" +
                "\n" +
                "while (cursor ~= 0)\n" +
                "do\n" +
                "    resp = redis.call('SCAN', cursor, 'MATCH', pattern, 'COUNT', 500)\n" +
                "    cursor = tonumber(resp[1])\n" +
                "    total = table.getn(resp[2]) + total\n" +
                "end\n" +
                "return total";

    }
    /**
     * Deletes each key of a batch before fetching the next, and returns 0 whatever was removed; as
     * a script it runs inside Redis without other commands interleaving.
     */
    String getRedisDeleteLua(){
        return "local pattern = KEYS[1];\n" +
                "local cursor = 0\n" +
                "local resp = redis.call('SCAN',cursor,'MATCH',pattern,'COUNT',500)\n" +
                "local dataList = resp[2]\n" +
                "\n" +
                "for i=1,#dataList do\n" +
                "    local d = dataList[i]\n" +
                "    redis.call('DEL',d)\n" +
                "end\n" +
                "\n" +
                "cursor = tonumber(resp[1])\n" +
                "\n" +
                "while(cursor ~= 0)\n" +
                "do\n" +
                "   resp = redis.call('SCAN',cursor,'MATCH',pattern,'COUNT',500)\n" +
                "   dataList = resp[2]\n" +
                "   for i=1,#dataList do\n" +
                "      local d = dataList[i]\n" +
                "      redis.call('DEL',d)\n" +
                "   end\n" +
                "   cursor = tonumber(resp[1])\n" +
                "end\n" +

                "return 0";

    }
}
