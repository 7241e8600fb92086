/*
 * Formats the caller's caller from the current stack trace, for use as a log prefix.
 */
package com.raltafen.jsdk.core.util;

/**
 * 日志辅助.
 */
public class LogUtil {
    /**
     * The place that called the method asking for it, as "class.method(file:line) ".
     */
    public static String getCurrentStackInfo() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        if (stack.length < 4) {
            return "";
        }
        // Index 3 skips getStackTrace, this method and its direct caller; if A.run calls a log
        // method that calls this one, A.run is reported.
        StackTraceElement e = stack[3];
        return e.getClassName() + "." + e.getMethodName() + "(" + e.getFileName() + ":" + e.getLineNumber() + ") ";
    }
}
