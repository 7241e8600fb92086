/*
 * Wraps a JNA pointer to a native key with an integer key type and a one-shot destroy flag. Every
 * constructor creates the flag as false. Constructors without a key type leave it at 0, and those
 * without a pointer leave it null for setKeyHandle to fill.
 */
package com.raltafen.jsdk.core.params;

import com.sun.jna.Pointer;

import java.util.concurrent.atomic.AtomicBoolean;

public class HSMKeyHandle {
    /**
     * 密钥句柄.
     */
    private Pointer keyHandle;
    
    private AtomicBoolean destroyFlag;
    private int keyType;
    
    public HSMKeyHandle(Pointer keyHandle) {
        this.keyHandle = keyHandle;
        this.destroyFlag = new AtomicBoolean(false);
    }
    
    public HSMKeyHandle(Pointer keyHandle, int keyType) {
        this.keyHandle = keyHandle;
        this.destroyFlag = new AtomicBoolean(false);
        this.keyType = keyType;
    }
    
    public HSMKeyHandle() {
        
        this.destroyFlag = new AtomicBoolean(false);
    }
    
    public HSMKeyHandle(int keyType) {
        this.keyType = keyType;
        this.destroyFlag = new AtomicBoolean(false);
    }
    
    public Pointer getKeyHandle() {
        return keyHandle;
    }
    
    public void setKeyHandle(Pointer keyHandle) {
        this.keyHandle = keyHandle;
    }
    
    /**
     * Clears the pointer first. getAndSet then marks the key destroyed and returns the old value:
     * false for the first caller and true for every later one, even across threads.
     */
    public boolean isDestroyFlag() {
        this.setKeyHandle(null);
        return destroyFlag.getAndSet(true);
    }
    
    public boolean getDestroyFlag() {
        return destroyFlag.get();
    }
    
    public int getKeyType() {
        return keyType;
    }
    
    public void setKeyType(int keyType) {
        this.keyType = keyType;
    }
    
}
