package com.raltafen.jsdk.core.params;

/**
 * JNA接口中，存储在Pointer里面的对象，需要提供一个匹配的内存清理函数.
 */
public interface FreeValueInterf {
    /**
     * @Description: 释放内存
     */
    void freeBuffer();
    
}
