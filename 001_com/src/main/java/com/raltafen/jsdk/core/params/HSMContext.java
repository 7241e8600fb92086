/*
 * Wraps a JNA pointer to a native context together with a one-shot final flag. isDoFinalFlag
 * clears the pointer and atomically sets the flag, returning its previous value, so only the first
 * call sees false. freeBuffer only sets the pointer field to null and leaves the flag untouched.
 */
package com.raltafen.jsdk.core.params;

import com.sun.jna.Pointer;

import java.util.concurrent.atomic.AtomicBoolean;

public class HSMContext implements FreeValueInterf {
    Pointer contextHandle;
    
    private AtomicBoolean doFinalFlag;
    
    public HSMContext(Pointer contextHandle) {
        this.contextHandle = contextHandle;
        doFinalFlag = new AtomicBoolean(false);
    }
    
    public Pointer getContextHandle() {
        return contextHandle;
    }
    
    public void setContextHandle(Pointer serviceHandle) {
        this.contextHandle = serviceHandle;
    }
    
    public boolean isDoFinalFlag() {
        this.setContextHandle(null);
        return doFinalFlag.getAndSet(true);
    }
    
    public boolean getDoFinalFlag() {
        return doFinalFlag.get();
    }
    
    @Override
    public void freeBuffer() {
        setContextHandle(null);
    }
}
