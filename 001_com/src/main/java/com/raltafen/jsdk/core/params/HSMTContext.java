/*
 * Holds two JNA pointers, an old and a new native context, plus a one-shot final flag. Unlike
 * HSMContext, isDoFinalFlag here only flips the flag and keeps both pointers. freeBuffer nulls
 * both pointers.
 */
package com.raltafen.jsdk.core.params;

import com.sun.jna.Pointer;

import java.util.concurrent.atomic.AtomicBoolean;

public class HSMTContext implements FreeValueInterf {
    Pointer lphOldCtx;
    Pointer lphNewCtx;
    
    private AtomicBoolean doFinalFlag;
    
    /**
     * Only the two-pointer constructor creates the final flag; this one leaves the pointers and
     * the flag null.
     */
    public HSMTContext() {
    }
    
    public HSMTContext(Pointer lphOldHashCtx, Pointer lphNewHashCtx) {
        this.lphOldCtx = lphOldHashCtx;
        this.lphNewCtx = lphNewHashCtx;
        doFinalFlag = new AtomicBoolean(false);
    }
    
    public Pointer getLphOldCtx() {
        return lphOldCtx;
    }
    
    public void setLphOldCtx(Pointer lphOldCtx) {
        this.lphOldCtx = lphOldCtx;
    }
    
    public Pointer getLphNewCtx() {
        return lphNewCtx;
    }
    
    public void setLphNewCtx(Pointer lphNewCtx) {
        this.lphNewCtx = lphNewCtx;
    }
    
    public boolean isDoFinalFlag() {
        return doFinalFlag.getAndSet(true);
    }
    
    public boolean getDoFinalFlag() {
        return doFinalFlag.get();
    }
    
    @Override
    public void freeBuffer() {
        setLphOldCtx(null);
        setLphNewCtx(null);
    }
}
