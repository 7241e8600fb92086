/*
 * Holds shared constants; the key-token flags are the ASCII characters 1 for read and 2 for write.
 */
package com.brineza.pboc.command;

/**
 * 共享常量
 */
public class ShareVar {

    /**
     * 密钥令牌首字节: 读/写密钥标识
     */
    public static class KeyOptFlag {
        public static final byte KEYREAD = 0x31;
        public static final byte KEYWRITE = 0x32;
    }
}
