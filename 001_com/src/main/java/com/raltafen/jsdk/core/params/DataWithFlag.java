/*
 * Pairs an encrypted byte array with an int lastSign flag in a plain mutable holder with no
 * checks.
 */
package com.raltafen.jsdk.core.params;

public class DataWithFlag {
    private byte[] encData;
    private int lastSign;

    public byte[] getEncData() {
        return encData;
    }

    public void setEncData(byte[] encData) {
        this.encData = encData;
    }

    public int getLastSign() {
        return lastSign;
    }

    public void setLastSign(int lastSign) {
        this.lastSign = lastSign;
    }

    /**
     * Stores the array reference as given, without copying.
     */
    public DataWithFlag(byte[] encData, int lastSign) {
        this.encData = encData;
        this.lastSign = lastSign;
    }
}
