/*
 * An empty class that nothing can instantiate; only its name is ever used.
 */
package com.symetor.publicservice.outbound.util;

/**
 * 动态口令与工作密钥相关日志的类别，SecurityUtil 以它的名字记录日志。
 */
public class DynamicPwdUtil {

    private DynamicPwdUtil() {
    }
}
