/*
 * Wraps a JNA pointer to a native service with a one-shot destroy flag. isDestroyFlag nulls the
 * pointer and atomically marks the service destroyed, returning the prior flag, so exactly one
 * caller gets false. freeBuffer only nulls the pointer and leaves the flag as it was.
 */
package com.raltafen.jsdk.core.params;

import com.sun.jna.Pointer;

import java.util.concurrent.atomic.AtomicBoolean;

public class HSMService implements FreeValueInterf {
    Pointer serviceHandle;
    
    private AtomicBoolean destroyFlag;
    
    public HSMService(Pointer serviceHandle) {
        this.serviceHandle = serviceHandle;
        destroyFlag = new AtomicBoolean(false);
    }
    
    public Pointer getServiceHandle() {
        return serviceHandle;
    }
    
    public void setServiceHandle(Pointer serviceHandle) {
        this.serviceHandle = serviceHandle;
    }
    
    public boolean isDestroyFlag() {
        this.setServiceHandle(null);
        return destroyFlag.getAndSet(true);
    }
    
    public boolean getDestroyFlag() {
        return destroyFlag.get();
    }
    
    @Override
    public void freeBuffer() {
        setServiceHandle(null);
    }
}
