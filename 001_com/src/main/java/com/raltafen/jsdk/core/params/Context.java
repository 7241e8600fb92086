/*
 * Holds a native context handle, an optional header byte array, and a one-shot flag marking that
 * the final step has been claimed.
 */
package com.raltafen.jsdk.core.params;

import com.sun.jna.Pointer;

import java.util.concurrent.atomic.AtomicBoolean;

public class Context {
    Pointer hContext;
    byte[] encHeader;
    private AtomicBoolean doFinalFlag;

    public Context()
    {
        this.doFinalFlag = new AtomicBoolean(false);
    }

    public Context(Pointer hContext) {
        this.hContext = hContext;
        this.doFinalFlag = new AtomicBoolean(false);
    }

    public Context(Pointer hContext, byte[] encHeader) {
        this.hContext = hContext;
        this.encHeader = encHeader;
        this.doFinalFlag = new AtomicBoolean(false);
    }

    public Pointer gethContext() {
        return hContext;
    }

    public void sethContext(Pointer hContext) {
        this.hContext = hContext;
    }

    public byte[] getEncHeader() {
        return encHeader;
    }

    public void setEncHeader(byte[] encHeader) {
        this.encHeader = encHeader;
    }

    /**
     * Clears the handle, then atomically sets the flag: the first call returns false and every
     * later one returns true, so only one caller sees false.
     */
    public boolean isDoFinalFlag() {
        sethContext(null);
        return doFinalFlag.getAndSet(true);
    }

    /**
     * Reads the flag without setting it or touching the handle.
     */
    public boolean getDoFinalFlag() {
        return doFinalFlag.get();
    }
}
