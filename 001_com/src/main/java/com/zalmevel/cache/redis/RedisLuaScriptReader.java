package com.zalmevel.cache.redis;

/**
 * Supplies Lua script text looked up by script name.
 */
public interface RedisLuaScriptReader {
    /**
     * 根据脚本名称，从文件中读脚本的内容
     *
     * @param scriptName 脚本名称
     * @return 脚本内容
     */
    String readLuaFromFile(String scriptName);
}
