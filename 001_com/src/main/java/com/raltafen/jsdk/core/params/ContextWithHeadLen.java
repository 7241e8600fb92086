/*
 * Bundles an HSMContext with a file header length, both mutable and either possibly null.
 */
package com.raltafen.jsdk.core.params;

/***
 * 引入文件头长度后的参数类
 *
 */
public class ContextWithHeadLen {
    private HSMContext context;
    private Long pFileHeaderLen;

    public HSMContext getContext() {
        return context;
    }

    public void setContext(HSMContext context) {
        this.context = context;
    }

    /**
     * This is a boxed Long, so a caller unboxing it gets NullPointerException when no length was
     * set.
     */
    public Long getpFileHeaderLen() {
        return pFileHeaderLen;
    }

    public void setpFileHeaderLen(Long pFileHeaderLen) {
        this.pFileHeaderLen = pFileHeaderLen;
    }

    public ContextWithHeadLen(HSMContext context, Long pFileHeaderLen) {
        this.context = context;
        this.pFileHeaderLen = pFileHeaderLen;
    }

    /**
     * The label reads BasicFileStorageParam, not this class name, and the context prints via its
     * own toString.
     */
    @Override
    public String toString() {
        return "BasicFileStorageParam{" +
                "context=" + context +
                ", pFileHeaderLen=" + pFileHeaderLen +
                '}';
    }
}
