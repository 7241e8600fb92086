/*
 * Pairs data bytes returned by an initialization with the HSMContext it opened.
 */
package com.raltafen.jsdk.core.params;

/***
 * 文件加解密初始化返回
 */
public class ContextWithData implements FreeValueInterf{
    private byte[] pData;
    private HSMContext phContext;

    public byte[] getpData() {
        return pData;
    }

    public void setpData(byte[] pData) {
        this.pData = pData;
    }

    public HSMContext getPhContext() {
        return phContext;
    }

    public void setPhContext(HSMContext phContext) {
        this.phContext = phContext;
    }

    public ContextWithData(byte[] pData, HSMContext phContext) {
        this.pData = pData;
        this.phContext = phContext;
    }

    /**
     * Only clears the context's handle, and it needs a non-null context, since a null one throws
     * NullPointerException.
     */
    @Override
    public void freeBuffer() {
        getPhContext().setContextHandle(null);
    }
}
